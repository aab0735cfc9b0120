/*
 * Shows the accounts the user has blocked and lets the user unblock one. onCreate applies language
 * and fonts, then emits BlockList_ over the shared socket. blocked_list takes a reply object
 * holding block_list and rebuilds the list on the UI thread. action_block asks for confirmation,
 * emits BlockUnblock_ for the chosen username, and recreates the activity so the list is requested
 * again. The static instance lets other code reach the live activity.
 */
package com.xd.chat.ui.friends;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.xd.chat.R;
import com.xd.chat.XD;
import com.xd.chat.adapter.FriendsAdapter;
import com.xd.chat.model.FriendsModel;
import com.xd.chat.socket.IOSocket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockListActivity extends AppCompatActivity {
    // global variables
    private static BlockListActivity instance;
    XD xd;
    private RecyclerView recyclerView;
    private FriendsAdapter friendsAdapter;
    private ArrayList<FriendsModel> friendsModel_list;
    TextView block_list_is_empty;

    /**
     * Returns the most recently created instance; it is null before onCreate and after its
     * onDestroy.
     */
    public static BlockListActivity getInstance() {
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points here, so a newer instance made by
        // recreate before this one is destroyed is kept.
        if (instance == this) instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);

        instance = BlockListActivity.this;
        xd = new XD(BlockListActivity.this);
        xd.Setup_Language_Data(new JSONObject());

        //set fonts and language data to the whole <LinearLayout> elements
        ViewGroup mContainer = findViewById(R.id.parent);
        xd.recursiveLoopChildren(mContainer);

        block_list_is_empty = findViewById(R.id.block_list_is_empty);

        // trigger socket
        try {
            // The request carries the username, the Android id, the language (en by default) and
            // the package name; any failure, including a null socket, is silently ignored.
            JSONObject object = new JSONObject();
            object.put("username", xd.get_username());
            object.put("android_id", xd.get_android_id());
            object.put("lang", xd.pref.getString("lang", "en"));
            object.put("package_name", xd.get_package());
            IOSocket.getInstance().getIoSocket().emit("BlockList_", object);
        }catch (Exception ignored){}
    }

    public void blocked_list(JSONObject jsonObject_){
        // Views are touched here, so the work runs on the UI thread whatever thread the caller is
        // on.
        runOnUiThread(() -> {
            recyclerView = findViewById(R.id.recyclerView);
            try {
                JSONArray jsonArray = jsonObject_.getJSONArray("block_list");
                // The empty label is toggled before any entry is parsed, so it matches the array
                // length even if a later entry fails.
                if (jsonArray.length() <= 0){
                    block_list_is_empty.setVisibility(View.VISIBLE);
                }else {
                    block_list_is_empty.setVisibility(View.GONE);
                }

                FriendsModel model;

                // A fresh list on each call, paired with a new adapter in setupRecycler, so rows
                // from an earlier reply never linger.
                friendsModel_list = new ArrayList<>();
                for (int i=0; i<jsonArray.length(); i++){
                    model = new FriendsModel();
                    JSONObject obj = jsonArray.getJSONObject(i);
                    model.setName(obj.getString("name"));
                    model.setUsername(obj.getString("username"));
                    // Rows reuse the friends row model: online is blank, and the time and text
                    // slots hold the translated blocked and click-to-unblock labels.
                    model.setOnline("");
                    model.setLast_message_time(xd.TR("blocked"));
                    model.setProfile_url(obj.getString("profile"));
                    model.setLast_message_text(xd.TR("click to unblock"));
                    friendsModel_list.add(model);
                }

                // A missing field in any entry jumps to the catch before this call, so the rows
                // built so far are not shown and only a log line remains.
                setupRecycler();
            }catch (Exception e){
                Log.e("(((((((-->>>)))))))",e.toString());
            }
        });
    }

    /**
     * Makes a new adapter and layout manager on every call, and relies on blocked_list having set
     * recyclerView first.
     */
    private void setupRecycler() {
        friendsAdapter = new FriendsAdapter(BlockListActivity.this, friendsModel_list);
        recyclerView.setAdapter(friendsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(BlockListActivity.this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Fonts can only be set once the dialog's views exist, so they are applied in the show
     * listener; the same dialog is returned for chaining.
     */
    private SweetAlertDialog SweetAlertDialogSetFont(SweetAlertDialog pDialog){
        pDialog.setOnShowListener(dialog -> {
            TextView title_text = pDialog.findViewById(R.id.title_text);
            TextView content_text = pDialog.findViewById(R.id.content_text);
            Button confirm_button = pDialog.findViewById(R.id.confirm_button);
            Button cancel_button = pDialog.findViewById(R.id.cancel_button);

            title_text.setTypeface(ResourcesCompat.getFont(BlockListActivity.this, R.font.iran_sans_medium));
            content_text.setTypeface(ResourcesCompat.getFont(BlockListActivity.this, R.font.iran_sans_medium));
            confirm_button.setTypeface(ResourcesCompat.getFont(BlockListActivity.this, R.font.iran_sans_medium));
            cancel_button.setTypeface(ResourcesCompat.getFont(BlockListActivity.this, R.font.iran_sans_medium));
        });
        return pDialog;
    }

    /**
     * On confirm, username_ is sent as username_target, the dialog is dismissed, and recreate
     * reruns onCreate, which requests the list again.
     */
    public void action_block(String username_){
        SweetAlertDialogSetFont(new SweetAlertDialog(BlockListActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(xd.TR("user blocked"))
                .setConfirmText(xd.TR("yes"))
                .setConfirmClickListener(sDialog -> {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("username", xd.get_username());
                        object.put("android_id", xd.get_android_id());
                        object.put("lang", xd.pref.getString("lang", "en"));
                        object.put("package_name", xd.get_package());
                        object.put("username_target", username_);
                        IOSocket.getInstance().getIoSocket().emit("BlockUnblock_", object);

                        sDialog.dismiss();
                        this.recreate();
                    }catch (Exception ignored){}

                })
                .setCancelText(xd.TR("no"))
                .setCancelClickListener(SweetAlertDialog::dismiss)
        ).show();
    }
}
