/*
 * Sends a search request over the shared socket and waits for the reply. The request combines
 * filter values from the intent extras with the user's identity taken from MainActivity.
 * on_response is public and reached through the static instance: it saves the reply to
 * data_searched.json and, two seconds later, opens SearchedActivity with that file and the search
 * type. The cancel button drops that pending jump and closes the screen.
 */
package com.xd.chat.ui.newchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.XD;
import com.xd.chat.socket.IOSocket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

public class SearchingActivity extends AppCompatActivity {
    /**
     * Set on every onCreate and cleared when that instance is destroyed.
     */
    private static SearchingActivity instance;
    /**
     * Returns null once this screen is destroyed, so callers must check it before calling
     * on_response.
     */
    public static SearchingActivity getInstance(){return instance;}

    XD xd;
    private Button btn_cancel;
    /**
     * Bound to the thread that constructs the activity, and holds the delayed jump to the results
     * so that cancel can drop it.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching);
        instance = this;

        xd = new XD(SearchingActivity.this);
        xd.Setup_Language_Data(new JSONObject());
        xd.recursiveLoopChildren(findViewById(R.id.parent));

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(v -> {
            // Removing all callbacks stops the two-second jump to the results if a reply has
            // already arrived.
            handler.removeCallbacksAndMessages(null);
            finish();
        });


        try {
            JSONObject input = new JSONObject();

            // type has no default, so a missing extra puts null, which org.json's put treats as
            // removing the key.
            input.put("type", getIntent().getExtras().getString("type"));
            // Optional filters default to empty strings, so each key is still sent.
            input.put("location", getIntent().getExtras().getString("location",""));
            input.put("male_female", getIntent().getExtras().getString("male_female",""));
            input.put("age_min", getIntent().getExtras().getString("age_min",""));
            input.put("age_max", getIntent().getExtras().getString("age_max",""));
            input.put("target", getIntent().getExtras().getString("target",""));



            // If MainActivity's instance is gone, this throws, and the catch below closes the
            // screen.
            input.put("username", MainActivity.getInstance().xd.get_username());
            input.put("android_id", MainActivity.getInstance().xd.get_android_id());
            input.put("lang", MainActivity.getInstance().xd.pref.getString("lang","en"));
            input.put("package_name", MainActivity.getInstance().xd.get_package());

            // A failure building or sending the request closes this screen, as no reply will
            // come.
            IOSocket.getInstance().getIoSocket().emit("search_", input);



        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check keeps an older instance that is destroyed later from clearing a newer one.
        if (instance == this) instance = null;
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Overwrites the named file in internal storage. Write errors are ignored, so the results
     * screen may then read an older or missing file.
     */
    public void writeToFile(String data, String d_file) {
        File file = new File(getFilesDir(), d_file);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(data);
        } catch (Exception e) {
        }
    }

    /**
     * After saving, the jump is posted 2000 ms ahead, with the search type passed on as action; a
     * "random" type makes SearchedActivity open a chat directly.
     */
    public void on_response(JSONObject received_data) {
        writeToFile(received_data.toString(), "data_searched.json");

        Log.e("666666666666---->" ,received_data.toString());

        handler.postDelayed(() -> {
            Intent i = new Intent(SearchingActivity.this, SearchedActivity.class);
            i.putExtra("data_", "data_searched.json");
            i.putExtra("action", getIntent().getExtras().getString("type"));
            startActivity(i);
            finish();
        }, 2000);

    }


}
