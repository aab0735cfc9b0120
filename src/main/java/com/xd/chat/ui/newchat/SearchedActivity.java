/*
 * Shows a list of people found by a search: it reads a JSON file named by the "data_" extra from
 * the app's files directory and builds one FriendsModel per entry of its "friends_list" array. The
 * models are shown as a two-column grid of cards. Data flows from onCreate through readFromFile
 * into FriendsThreader, which then calls setupRecycler. When the "action" extra is "random", one
 * entry is picked at random, its chat screen is opened and this screen closes.
 */
package com.xd.chat.ui.newchat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.XD;
import com.xd.chat.adapter.SearchedAdapter;
import com.xd.chat.model.FriendsModel;
import com.xd.chat.ui.chat.chat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchedActivity extends AppCompatActivity {


    /**
     * Used here only to translate the title text.
     */
    private XD xd;
    /**
     * Rebuilt on each FriendsThreader call and handed to the adapter, with one model per
     * friends_list entry.
     */
    private ArrayList<FriendsModel> friendsModel_list;
    private SearchedAdapter SearchedAdapter;
    private RecyclerView recyclerView;
    /**
     * Raw text of the result file; it is empty when the file could not be opened.
     */
    String data_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searched);



        xd = new XD(this);
        // A missing file yields an empty string, which the JSONObject constructor rejects; the
        // stored friends data is shown instead.
        data_ = readFromFile(getIntent().getExtras().getString("data_"));

        try {
            FriendsThreader(new JSONObject(data_));
        } catch (JSONException e) {
            e.printStackTrace();
            FriendsThreader(new JSONObject());
        }



        TextView fragment_title =  findViewById(R.id.fragment_title);
        fragment_title.setText(xd.TR("Search Result"));

    }

    /**
     * Reads a file in the app's internal files directory and joins its lines with no separator, so
     * line breaks are dropped. A missing file gives an empty string; a read error part way through
     * returns whatever was read so far.
     */
    public String readFromFile(String data_file) {
        StringBuilder returnString = new StringBuilder();
        try {
            File file = new File(getFilesDir(),data_file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                returnString.append(line);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnString.toString();
    }

    /**
     * Any exception here, such as a missing key, is only logged. If it happens before the loading
     * layout is hidden, that layout stays visible.
     */
    public void FriendsThreader(JSONObject data) {
        recyclerView = findViewById(R.id.recyclerView);

        try {
            // fall back to the stored friends data when no search result was given
            JSONObject data_ = data;
            // length() counts keys, so zero keys means the empty object that onCreate passes after
            // a parse failure.
            if (data.length() <= 0) {
                data_ = new JSONObject(MainActivity.getInstance().readFromFile("data.json"));
            }

            JSONArray array_data = data_.getJSONArray("friends_list");

            friendsModel_list = new ArrayList<>();

            // The loading view is hidden either way, and the not-found view shows only when the
            // array has no entries.
            findViewById(R.id.layout_loading).setVisibility(View.GONE);
            if(array_data.length() <= 0){
                findViewById(R.id.layout_not_found).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.layout_not_found).setVisibility(View.GONE);
            }

            for (int i = 0; i < array_data.length(); i++) {

                FriendsModel f = new FriendsModel();

                JSONObject object = array_data.getJSONObject(i);

                // Every field is read with getString, so an entry that lacks any of these keys
                // throws. That leaves the loop unfinished and the recycler without an adapter.
                f.setName(object.getString("name"));
                f.setUsername(object.getString("username"));
                f.setOnline(object.getString("online"));
                f.setProfile_url(object.getString("profile"));
                f.setIMG_badge(object.getString("badge"));
                f.setAge(object.getString("age"));
                f.setLocation(object.getString("location"));
                f.setGender(object.getString("gender"));
                f.setLike(object.getString("like"));
                f.setLast_message_text("empty");

                friendsModel_list.add(f);
            }


            setupRecycler();

            // The action extra carries the search type that SearchingActivity sent, and only
            // "random" triggers the jump to a chat.
            if (getIntent().getExtras().getString("action","").equals("random")){
                int min = 0;
                int max = array_data.length();
                Random r = new Random();
                // With min 0 this is nextInt(length), an index from 0 to length-1; for example, 5
                // results give 0 to 4. An empty array makes nextInt(0) throw, and the catch below
                // logs it, so no chat opens.
                int random_number = r.nextInt(max - min) + min;
                String target_username = array_data.getJSONObject(random_number).getString("username");

                Intent i = new Intent(SearchedActivity.this, chat.class);
                i.putExtra("username_target", target_username);
                // Points the chat screen at the same file that SearchingActivity wrote the search
                // reply to.
                i.putExtra("data_file", "data_searched.json");
                startActivity(i);
                // Closing this screen means going back from the chat skips the result list.
                finish();
            }

        } catch (Exception e) {
            Log.e("(((((((-->>>)))))))" , e.toString()+"");
        }

    }

    private void setupRecycler() {
        SearchedAdapter = new SearchedAdapter(SearchedActivity.this, friendsModel_list, R.layout.row_searched);
        recyclerView.setAdapter(SearchedAdapter);
        // Two cards per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
    }

    /**
     * Returns the first key in the object's iteration order, or an empty string when the object
     * has no keys.
     */
    private String get_first_key_json(JSONObject input) {
        Iterator<String> keys = input.keys();
        if (keys.hasNext()) {
            return keys.next();
        }
        return "";
    }

}
