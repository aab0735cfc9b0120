/*
 * Runs one conversation screen for the user named by the "username_target" intent extra. The
 * conversation is cached as JSON in a file named after that user. Update_ChatList writes a
 * successful server payload to that file, and ChatThreader reads the file back to fill the toolbar
 * and the reversed message list. Outgoing text goes out as a "SendMessage_" socket event. A picked
 * image is first uploaded over multipart HTTP, and its returned URL is then sent as the text. Two
 * handlers run the timers for typing status, and the static instance lets outside code reach the
 * live activity.
 */
package com.xd.chat.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.xd.chat.CustomTypefaceSpan;
import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.XD;
import com.xd.chat.adapter.ChatAdapter;
import com.xd.chat.model.ChatModel;
import com.xd.chat.socket.IOSocket;
import com.xd.chat.ui.chat.keyboard_animation.ControlFocusInsetsAnimationCallback;
import com.xd.chat.ui.chat.keyboard_animation.RootViewDeferringInsetsCallback;
import com.xd.chat.ui.chat.keyboard_animation.TranslateDeferringInsetsAnimationCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields. Work that arrives from outside through Update_ChatList
 * and ReceivedMessage is moved onto the UI thread with runOnUiThread before it touches views.
 */
public class chat extends AppCompatActivity {

    /**
     * Set in onCreate and onResume. onDestroy clears it only while it still points at this
     * activity, so destroying an older screen does not wipe a newer one.
     */
    private static chat instance = null;
    private String chat_type ;
    private Button btn_pm_default  ;
    private ProgressBar ProgressBar_loading  ;
    private ShimmerFrameLayout shimmerLayout  ;
    /**
     * The user_details object from the last successful ChatThreader run. It is null until that
     * run, and the call buttons and the view-profile menu read it when clicked.
     */
    private JSONObject data_target ;
    private ImageView IMG_badge ,imgBack ;
    private ChatAdapter chatAdapter;
    private TextView profile_name ,typing_status ,consWriteMessage_block ;
    private CircleImageView profile;
    private EmojiEditText edt_message;
    private File picture_file ;
    private ImageView btn_send, btn_media ;
    private RecyclerView recyclerView_Messages ;
    /**
     * Created once, then cleared and refilled in place on later renders. The adapter keeps the
     * same list object and so sees the new contents.
     */
    private ArrayList<ChatModel> chatModel_list;
    public String username_target  ;
    /**
     * Cache file name built from the target, e.g. "user1" becomes "user1.json". Update_ChatList
     * writes this file and ChatThreader reads it.
     */
    private String data_chat_username ;
    public String url_file_uploaded =  null ;
    /**
     * Reset to the number of cached messages on each ChatThreader run.
     */
    private int count_chat_list = 0 ;
    private boolean is_blocked_target = false ;
    /**
     * False until the first setupRecycler call. It chooses between creating the adapter and
     * notifying the existing one.
     */
    private boolean recyclerView_setup = false ;
    /**
     * Carries the typing loop and the delayed scroll on focus change. onPause removes every
     * pending task on this handler.
     */
    private Handler handler = new Handler() ;
    /**
     * Kept apart from handler so the timer that resets the remote typing label survives onPause
     * and can be cancelled by itself.
     */
    private Handler handler_ = new Handler() ;
    /**
     * Stays false until the first successful Update_ChatList. It gates both the outgoing typing
     * pings and the reset of the typing label.
     */
    private boolean TypeCheckerRunning = false ;
    public XD xd ;
    /**
     * True from onCreate until onDestroy. ChatThreader records the last-read time only while it is
     * true.
     */
    private boolean is_activity_opened = false ;
    /**
     * The progress dialog built by SweetLoading(true, ...). It must exist before show or dismiss
     * are called on it.
     */
    private SweetAlertDialog sweetAlertDialog;
    public static chat getInstance(){
        return   instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.drawable.background_gradient_chat_new)  ;
        setContentView(R.layout.activity_chat);
        // Both flags are set before ChatThreader runs below, so its first render can already save
        // the last-read time.
        is_activity_opened =true ;
        instance = this;
        xd = new XD(chat.this);
        xd.Setup_Language_Data(new JSONObject());
        xd.recursiveLoopChildren(findViewById(R.id.parent));

        profile = findViewById(R.id.profile);
        shimmerLayout = findViewById(R.id.shimmerLayout);
        profile_name = findViewById(R.id.profile_name);
        typing_status = findViewById(R.id.typing_status);
        edt_message = findViewById(R.id.edt_message);

        // One object is given both inset types. It is installed below as the animation callback
        // and as the insets listener on the content root.
        RootViewDeferringInsetsCallback deferringInsetsListener = new RootViewDeferringInsetsCallback(
                WindowInsetsCompat.Type.systemBars(), WindowInsetsCompat.Type.ime());

        // Turning off decor fitting makes the app draw behind the system bars and receive the
        // insets itself, which the callbacks here depend on.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The input bar uses CONTINUE_ON_SUBTREE so the animation also reaches its children; the
        // message list stops dispatch at itself.
        ViewCompat.setWindowInsetsAnimationCallback(findViewById(R.id.consWriteMessage),new TranslateDeferringInsetsAnimationCallback(findViewById(R.id.consWriteMessage),
                WindowInsetsCompat.Type.systemBars(),
                WindowInsetsCompat.Type.ime(),
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE));

        ViewCompat.setWindowInsetsAnimationCallback(findViewById(R.id.recyclerView_Messages),new TranslateDeferringInsetsAnimationCallback(findViewById(R.id.recyclerView_Messages),
                WindowInsetsCompat.Type.systemBars(),
                WindowInsetsCompat.Type.ime(),
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP));

        // The same deferring object is registered both as the animation callback and as the insets
        // listener on the content root.
        ViewCompat.setWindowInsetsAnimationCallback(getWindow().getDecorView().findViewById(android.R.id.content), deferringInsetsListener);
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), deferringInsetsListener);


        // The text field gets its own callback, and DISPATCH_MODE_STOP keeps the animation from
        // going on to its children.
        ViewCompat.setWindowInsetsAnimationCallback(edt_message,
                new ControlFocusInsetsAnimationCallback(edt_message,WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP));

        IMG_badge = findViewById(R.id.IMG_badge);
        consWriteMessage_block = findViewById(R.id.consWriteMessage_block);
        // The hint is passed through xd.TR, like the other visible strings on this screen.
        edt_message.setHint(xd.TR("Type Your message"));
        btn_media = findViewById(R.id.btn_media);
        btn_send = findViewById(R.id.btn_send);
        imgBack = findViewById(R.id.imgBack);

        btn_pm_default = findViewById(R.id.btn_pm_default) ;
        ProgressBar_loading = findViewById(R.id.ProgressBar_loading)  ;
        // Opens a bottom sheet of preset messages. The button is shown only under the condition
        // checked in ChatThreader.
        btn_pm_default.setOnClickListener(v -> {
            DialogPmDefault();
        });

        imgBack.setOnClickListener(v -> {
            finish();
        });
        // Posted on handler rather than run at once, so a scroll still pending when onPause runs
        // is cancelled with the rest.
        edt_message.setOnFocusChangeListener((view, hasFocus) -> handler.postDelayed(() -> RecyclerToBottom(true), 500));

        edt_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Swaps the two buttons on every edit. Typing "h" shows send and hides media, and
            // clearing the field brings media back. INVISIBLE keeps each button's space in the
            // layout.
            @Override
            public void afterTextChanged(Editable editable) {
                RecyclerToBottom(true);
                if (edt_message.getText().toString().isEmpty()) {
                    btn_send.setVisibility(View.INVISIBLE);
                    btn_media.setVisibility(View.VISIBLE);
                } else {
                    btn_media.setVisibility(View.INVISIBLE);
                    btn_send.setVisibility(View.VISIBLE);
                }
            }
        });


        // Sends through the text path with is_picture false. Clearing the field afterwards fires
        // afterTextChanged, which swaps the buttons back.
        btn_send.setOnClickListener(v -> {
            if (!edt_message.getText().toString().isEmpty()) {
                send_message_to_server(xd.get_username(), username_target,
                        edt_message.getText().toString(), false);
                edt_message.setText("");
            }
        });

        // Asks for any openable image type. The result arrives in PictureActivityResultLauncher.
        btn_media.setOnClickListener(v -> {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            PictureActivityResultLauncher.launch(galleryIntent);
        });

        // The extras bundle and this key must be present. getExtras() returns null when the intent
        // carries no extras.
        username_target = getIntent().getExtras().getString("username_target");
        data_chat_username = username_target+".json";
        // Renders whatever is already cached before the server answers. If the file is missing or
        // malformed, ChatThreader only logs the exception.
        ChatThreader(true);
        // Emits "ChatList_" with the identity fields and the target. Any exception, including a
        // missing socket, is swallowed.
        try {
            JSONObject json_send_data = new JSONObject();
            json_send_data.put("username", xd.get_username());
            json_send_data.put("android_id", xd.get_android_id());
            json_send_data.put("lang", xd.pref.getString("lang", "en"));
            json_send_data.put("package_name", xd.get_package());
            json_send_data.put("name", xd.pref.getString("my_name", "Try Again"));
            json_send_data.put("username_target", username_target);
            json_send_data.put("package", getPackageName());
            IOSocket.getInstance().getIoSocket().emit("ChatList_", json_send_data);

        } catch (Exception e) {

        }

        // The popup is rooted at the content view and bound to edt_message, so picked emoji go
        // into the draft.
        EmojiPopup emojiPopup = EmojiPopup.Builder.fromRootView(getWindow().getDecorView().findViewById(android.R.id.content))
                .setBackgroundColor(Color.parseColor("#ffffff"))
                .setDividerColor(Color.parseColor("#FFF1F1F1"))
                .setSelectedIconColor(Color.parseColor("#067dff"))
                .setIconColor(Color.parseColor("#bfbfbf"))
                .build(edt_message);

        ImageView btn_emoji = findViewById(R.id.btn_emoji);
        // Toggles the popup and shows the matching icon: the keyboard icon while the popup is
        // open, the emoji icon while it is closed.
        btn_emoji.setOnClickListener(view -> {
            if (emojiPopup.isShowing()) {
                emojiPopup.dismiss();
                btn_emoji.setImageResource(R.drawable.ic_twotone_emoji_emotions_24);
            } else {
                emojiPopup.show();
                btn_emoji.setImageResource(R.drawable.ic_round_keyboard_24);
            }
        });

        // Tapping the text field closes an open popup and restores the emoji icon, so the icon
        // stays in step with the popup.
        edt_message.setOnClickListener(view -> {
            if (emojiPopup.isShowing()) {
                emojiPopup.dismiss();
                btn_emoji.setImageResource(R.drawable.ic_twotone_emoji_emotions_24);
            }
        });
    }

    /**
     * Every 5 s, if the draft is not empty, this sends the literal text "is_typing" as an ordinary
     * message. Each tick reschedules itself, but sends only once TypeCheckerRunning is true, and
     * that flag is set only in Update_ChatList.
     */
    private void IsTyping_checker() {
        // Each call posts one delayed task that calls the method again. onPause clears this chain
        // and onResume starts it again.
        handler.postDelayed(() -> {
            if (TypeCheckerRunning) {
                if (!edt_message.getText().toString().isEmpty()){
                    Log.e("----->","is typing ...");
                    send_message_to_server(xd.get_username(), username_target,
                            "is_typing", false);
                }
            }
            IsTyping_checker();
        }, 5 * 1000);
    }

    /**
     * Resets the label to "online" after 5 s. ReceivedMessage clears handler_ before each call, so
     * only the newest timer fires: pings at 0 s and 4 s put the label back at 9 s.
     */
    private void DisableIsTyping_target() {
        handler_.postDelayed(() -> {
            if (TypeCheckerRunning){
                typing_status.setText("online");
                typing_status.setTextColor(Color.parseColor("#006400"));
            }
        }, 5 * 1000);
    }

    /**
     * Looks the view up each time instead of using the field, so it also works before ChatThreader
     * has assigned recyclerView_Messages.
     */
    private void RecyclerToBottom(boolean resizable) {
        // The list is laid out reversed, so the newest message, position 0, sits at the bottom.
        ((RecyclerView) findViewById(R.id.recyclerView_Messages)).scrollToPosition(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this ;
        // Re-reads the target from the intent on each resume. The same extras rules as in onCreate
        // apply.
        username_target = getIntent().getExtras().getString("username_target");
        // onPause ends the typing loop, so each resume starts it again.
        IsTyping_checker();
    }
    /**
     * Clears handler only, which stops the typing loop and any pending scroll. The label timer on
     * handler_ keeps running.
     */
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * With is_picture true, message is not used. picture_file is uploaded, and only a successful
     * URL reply goes on through send_message_text_to_server. Otherwise the text is sent straight
     * away.
     */
    private void send_message_to_server(String username_sender, String username_receiver, String message, boolean is_picture) {
        Log.e("---->",message);
        Log.e("---->",username_receiver);
        Log.e("---->",username_sender);
        if (is_picture) {
            // A new progress dialog is built for each upload and shown until the response or the
            // error arrives.
            SweetLoading(true, xd.TR("please wait"));
            sweetAlertDialog.show();
            AndroidNetworking.upload(getString(R.string.upload_api))
                    .addMultipartFile("file", picture_file)
                    .setPriority(Priority.HIGH)
                    .build()
                    .setUploadProgressListener((bytesUploaded, totalBytes) -> {

                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            sweetAlertDialog.dismiss();
                            try {
                                if (response.getString("result").equals("success") && response.getString("body").startsWith("https://")) {
                                    url_file_uploaded = response.getString("body");
                                    send_message_text_to_server(username_sender, username_receiver,
                                            url_file_uploaded);
                                } else {
                                    Toast.makeText(getApplicationContext(), response.getString("body"), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), xd.TR("error upload photo"), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // Shows the error text in a dialog, then closes the progress dialog.
                            err_msg(error.toString(), chat.this);
                            sweetAlertDialog.dismiss();
                        }
                    });
        } else {
            send_message_text_to_server(username_sender, username_receiver, message);
        }
    }

    /**
     * "username" is always the current user, and the sender is sent as its own field. This method
     * does not touch the local list or the cache file.
     */
    public void send_message_text_to_server(String username_sender, String username_receiver, String message)  {
        try {
            JSONObject json_message = new JSONObject();
            json_message.put("username", xd.get_username());
            json_message.put("android_id", xd.get_android_id());
            json_message.put("lang", xd.pref.getString("lang", "en"));
            json_message.put("package_name", xd.get_package());
            json_message.put("username_sender", username_sender);
            json_message.put("username_receiver", username_receiver);
            json_message.put("message", message);
            IOSocket.getInstance().getIoSocket().emit("SendMessage_", json_message);
        } catch (Exception e) {}
    }

    /**
     * Emits "LeftGroup_" with only the identity fields, no target. Any exception is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null ;
        is_activity_opened =false ;
        try {
            JSONObject json_send_data = new JSONObject();
            json_send_data.put("username", xd.get_username());
            json_send_data.put("android_id", xd.get_android_id());
            json_send_data.put("lang", xd.pref.getString("lang", "en"));
            json_send_data.put("package_name", xd.get_package());
            IOSocket.getInstance().getIoSocket().emit("LeftGroup_", json_send_data);
        }catch (Exception e){

        }
        Log.e("------>","Destroy");
    }

    /**
     * A success whose body is "is_typing:" plus the target shows the typing label and restarts its
     * reset timer. With target "user1", the body "is_typing:user2" counts as an ordinary success:
     * it sets "online" and cancels the timer.
     */
    public void ReceivedMessage(JSONObject data) {
        runOnUiThread(() -> {
            Log.e("--------------->","RECEEIIVIEEE");
                try {
                    if (data.getString("result").equals("success")) {
                        if (data.has("body") && data.getString("body").equals("is_typing:"+username_target)) {
                            typing_status.setText(xd.TR("is typing"));
                            typing_status.setTextColor(Color.parseColor("#4CAF50"));
                            handler_.removeCallbacksAndMessages(null);
                            DisableIsTyping_target();
                        } else {
                            typing_status.setText("online");
                            typing_status.setTextColor(Color.parseColor("#006400"));
                            handler_.removeCallbacksAndMessages(null);
                        }
                    } else {
                        // Here "body" is read without a has() check, so a reply that lacks it
                        // throws JSONException and only logs the stack trace.
                        if (data.getString("body").equals("need_licence")) {
                            xd.ShowDialog_plan_list(false, xd.TR("Please Purchase A Licence"));
                        } else {
                            Toast.makeText(getApplicationContext(), data.getString("body"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        });
    }

    /**
     * Needs MainActivity's instance to read the file. Any missing key or read failure jumps to the
     * catch, which only logs, and everything after that point is skipped, including setupRecycler.
     */
    public void ChatThreader(boolean is_first) {
        runOnUiThread(() -> {
            recyclerView_Messages = findViewById(R.id.recyclerView_Messages);
            try {
                //read chat data
                JSONObject chats_data = new JSONObject(MainActivity.getInstance().readFromFile(data_chat_username));
                JSONArray chats = chats_data.getJSONArray("chats");
                JSONObject user_details = chats_data.getJSONObject("user_details");
                //set user details in toolbar

                chat_type = user_details.getString("type");
                Toolbar toolbar = findViewById(R.id.toolbar);

                toolbar.setTitle("");
                // "channel" shows the write-block banner and hides both call buttons, and "group"
                // hides the call buttons. Any other type shows them and makes the toolbar the
                // action bar.
                if (chat_type.equals("channel")) {
                    TextView tx = findViewById(R.id.consWriteMessage_block);
                    tx.setVisibility(View.VISIBLE);
                    findViewById(R.id.go_videocall).setVisibility(View.GONE);
                    findViewById(R.id.go_call).setVisibility(View.GONE);
                } else if (chat_type.equals("group")) {
                    findViewById(R.id.go_call).setVisibility(View.GONE);
                    findViewById(R.id.go_videocall).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.go_call).setVisibility(View.VISIBLE);
                    findViewById(R.id.go_videocall).setVisibility(View.VISIBLE);
                    setSupportActionBar(toolbar);

                    ImageView go_videocall = findViewById(R.id.go_videocall);
                    // data_target is read when the button is clicked, so it holds the user_details
                    // assigned below. The call data is passed as a JSON string extra, and only
                    // call_type differs between the two buttons.
                    go_videocall.setOnClickListener(v -> {
                        Intent i = new Intent(chat.this, calling.class);
                        try {
                            i.putExtra("data", new JSONObject()
                                    .put("username", xd.get_username())
                                    .put("android_id", xd.get_android_id())
                                    .put("lang", xd.pref.getString("lang", "en"))
                                    .put("package_name", xd.get_package())
                                    .put("call_type", "video_call")
                                    .put("username_creator", xd.get_username())
                                    .put("android_id_creator",xd.get_android_id())
                                    .put("username_target",username_target)
                                    .put("name_target",data_target.getString("name"))
                                    .put("profile_target",data_target.getString("profile"))
                                    .put("action", "create_call").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(i);
                    });
                    ImageView go_call = findViewById(R.id.go_call);
                    go_call.setOnClickListener(v -> {
                        Intent i = new Intent(chat.this, calling.class);
                        try {
                            i.putExtra("data", new JSONObject()
                                    .put("username", xd.get_username())
                                    .put("android_id", xd.get_android_id())
                                    .put("lang", xd.pref.getString("lang", "en"))
                                    .put("package_name", xd.get_package())
                                    .put("call_type", "voice_call")
                                    .put("username_creator", xd.get_username())
                                    .put("android_id_creator",xd.get_android_id())
                                    .put("username_target",username_target)
                                    .put("name_target",data_target.getString("name"))
                                    .put("profile_target",data_target.getString("profile"))
                                    .put("action", "create_call").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        startActivity(i);
                    });
                }

                // Stored after the call listeners are set but before any click can happen, so
                // those listeners find it filled.
                data_target = user_details;
                // Only the first comma-separated entry is loaded, e.g. "a.jpg,b.jpg" loads
                // "a.jpg". The full string goes to ShowProfileSlider.
                Picasso.get().load(user_details.getString("profile").split(",")[0])
                        .centerCrop()
                        .resize(500, 500)
                        .into(profile);
                profile.setOnClickListener(v -> {

                    // Channels and groups pass an empty object as the second argument. Direct
                    // chats pass data_target.
                    if (chat_type.equals("channel") || chat_type.equals("group")) {
                        try {
                            xd.ShowProfileSlider(user_details.getString("profile"), new JSONObject());


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {

                        try {
                            xd.ShowProfileSlider(user_details.getString("profile"), data_target);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
                profile_name.setText(user_details.getString("name"));
                Picasso.get().load(user_details.getString("badge")).resize(75,75).into(IMG_badge);
                if (user_details.getString("badge").contains("empty")) {
                    IMG_badge.setOnClickListener(view -> {
                    });
                }
                if (user_details.getString("online").equals("online")){
                    typing_status.setText(xd.TR(user_details.getString("online")));
                }else{
                    typing_status.setText(xd.TR(user_details.getString("online")));
                }

                // Dark green is used only for the exact value "online". Any other value is shown
                // in red.
                if (user_details.getString("online").equals("online")) {
                    typing_status.setTextColor(Color.parseColor("#006400"));
                } else {
                    typing_status.setTextColor(Color.parseColor("#F44336"));
                }
                // "is_blocked" must be a boolean. A blocked target is added to the cached
                // "list_blocked".
                is_blocked_target = user_details.getBoolean("is_blocked");
                if (is_blocked_target){
                    xd.add_cache_list_user(username_target,"list_blocked");
                }
                if (!recyclerView_setup) {
                    chatModel_list = new ArrayList<>();
                } else {
                    chatModel_list.clear();
                }
                count_chat_list = chats.length();
                // Every field is required, and one missing key aborts the whole render. The file's
                // order is kept, so index 0 appears at the bottom of the reversed list.
                for (int i = 0; i < chats.length(); i++) {
                    ChatModel item = new ChatModel();
                    JSONObject chat_json = chats.getJSONObject(i);

                    item.setText(chat_json.getString("message"));
                    item.setTime(chat_json.getString("time"));
                    item.setUsername_sender(chat_json.getString("username_sender"));
                    item.setType(chat_json.getString("type"));
                    item.setSeen_message(chat_json.getBoolean("seen_message"));
                    item.setUsername_receiver(chat_json.getString("username_receiver"));
                    item.setIMG_badge(chat_json.getString("badge"));
                    item.setName(chat_json.getString("name"));
                    item.setProfile(chat_json.getString("profile").split(",")[0]);
                    chatModel_list.add(item);
                }
                Log.e("---------->","1111111111");
                Log.e("2---------->",xd.pref.getInt("my_licence_time",0)+"");

                // Shows the preset-message button only when all three hold, e.g. licence time 0,
                // no messages and show_pm_default true. Otherwise the loading views are shown.
                if (xd.pref.getInt("my_licence_time",0) <= 0 && chats.length()<=0 && xd.pref.getBoolean("show_pm_default",false)){
                    btn_pm_default.setVisibility(View.VISIBLE);
                    ProgressBar_loading.setVisibility(View.GONE);
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }else{
                    btn_pm_default.setVisibility(View.GONE);
                    ProgressBar_loading.setVisibility(View.VISIBLE);
                    shimmerLayout.startShimmer() ;
                    shimmerLayout.setVisibility(View.VISIBLE);
                }

                // Records the time of entry 0, the one drawn at the bottom, as this target's
                // last-read time.
                if (chats.length() > 0) {
                    if (is_activity_opened){
                        SaveReadLastMessage(chats.getJSONObject(0).getString("time") ,username_target);
                    }

                }
                setupRecycler(is_first);
                Log.e("--------------->","22222222222222222222222222");
            } catch (Exception e) {
                Log.e("(((((((-->>>)))))))",e.toString());
            }
        });
    }

    /**
     * The first call creates the adapter over chatModel_list with a reversed vertical layout.
     * Later calls refresh everything, or with false announce exactly one item inserted at index 0
     * since the last render.
     */
    private void setupRecycler(boolean is_first) {
        if (!recyclerView_setup) {
            recyclerView_setup = true;
            chatAdapter = new ChatAdapter(chat.this, chatModel_list);
            recyclerView_Messages.setAdapter(chatAdapter);
            recyclerView_Messages.setLayoutManager(new LinearLayoutManager(chat.this, LinearLayoutManager.VERTICAL, true));
        } else {
            if (is_first) {
                chatAdapter.notifyDataSetChanged();
            } else {
                chatAdapter.notifyItemInserted(0);
            }
        }
        ProgressBar_loading.setVisibility(View.GONE);
        shimmerLayout.stopShimmer() ;
        shimmerLayout.setVisibility(View.GONE);

        recyclerView_Messages.scrollToPosition(0);
    }

    /**
     * Linear search that returns the first index whose "username" matches. It returns 0 both for
     * no match and for an error, so 0 cannot be told apart from a match at index 0.
     */
    private int get_position_from_username(JSONArray users, String username) {
        try {
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("username").equals(username)) {
                    return i;
                }
            }
        } catch (Exception e) {
            Log.e("=----->", "e" + e);
        }
        return 0;
    }

    /**
     * Translates each item title and spans the light font over all of it. The framework
     * TypefaceSpan(Typeface) constructor exists only from API 28, so older devices use
     * CustomTypefaceSpan. A missing font falls back to a default face.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        MenuItem item1 = menu.findItem(R.id.action_remove_friend);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String item_title = xd.TR(item.getTitle().toString());
            Typeface font_light = ResourcesCompat.getFont(chat.this, R.font.iran_sans_light);
            SpannableString font_title = new SpannableString(item_title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TypefaceSpan typefaceSpan;
                if (font_light != null) {
                    typefaceSpan = new TypefaceSpan(font_light);
                } else {
                    typefaceSpan = new TypefaceSpan("sans-serif");
                }
                font_title.setSpan(typefaceSpan, 0, item_title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                if (font_light != null) {
                    font_title.setSpan(new CustomTypefaceSpan(font_light), 0, item_title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } else {
                    font_title.setSpan(new CustomTypefaceSpan(Typeface.defaultFromStyle(Typeface.NORMAL)), 0, item_title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
            item.setTitle(font_title);
        }

        return true;
    }

    /**
     * With set_data true, builds a new non-cancelable progress dialog. With false, it only changes
     * the title of the existing one, so an earlier call with true is required.
     */
    public void SweetLoading(boolean set_data, String title_msg) {
        if (set_data) {
            sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            sweetAlertDialog = SweetAlertDialogSetFont(sweetAlertDialog);
            sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            sweetAlertDialog.setCancelable(false);
        }
        sweetAlertDialog.setTitleText(title_msg);
    }

    /**
     * Builds, styles and shows a new error dialog on each call, with a translated title.
     */
    public void err_msg(String Error_msg, Context context) {
        SweetAlertDialog err_dialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
        err_dialog.setTitleText(xd.TR("error")).setContentText(Error_msg);
        err_dialog = SweetAlertDialogSetFont(err_dialog);
        err_dialog.show();
    }

    /**
     * Same as err_msg but with the success style and a translated "success" title.
     */
    public void suc_msg(String Success_msg, Context context) {
        SweetAlertDialog suc_dialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
        suc_dialog.setTitleText(xd.TR("success")).setContentText(Success_msg);
        suc_dialog = SweetAlertDialogSetFont(suc_dialog);
        suc_dialog.show();
    }

    /**
     * Sets the medium font when the dialog is shown, when its title, content and button views can
     * be found. setOnShowListener replaces any earlier show listener. The same dialog is returned
     * so callers can keep chaining.
     */
    private SweetAlertDialog SweetAlertDialogSetFont(SweetAlertDialog sweetAlertDialog) {
        sweetAlertDialog.setOnShowListener(dialog -> {
            SweetAlertDialog dialog1 = (SweetAlertDialog) dialog;
            TextView title_text = dialog1.findViewById(R.id.title_text);
            TextView content_text = dialog1.findViewById(R.id.content_text);
            Button confirm_button = dialog1.findViewById(R.id.confirm_button);
            Button cancel_button = dialog1.findViewById(R.id.cancel_button);
            Typeface face = ResourcesCompat.getFont(chat.this, R.font.iran_sans_medium);
            title_text.setTypeface(face);
            content_text.setTypeface(face);
            confirm_button.setTypeface(face);
            cancel_button.setTypeface(face);
        });
        return sweetAlertDialog;
    }

    /**
     * An empty object is ignored. A success is saved whole to the cache file, starts the typing
     * checks and re-renders from that file. A failure shows its body in a warning, and confirming
     * it closes the screen.
     */
    public void Update_ChatList(JSONObject data) {
        runOnUiThread(() -> {
            if (data.length() > 0) {
                try {
                    if (data.getString("result").equals("success")) {
                        writeToFile(data.toString(), data_chat_username);
                        TypeCheckerRunning = true ;
                        ChatThreader(true);
                    } else {
                        SweetAlertDialog sweet_msg = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                        sweet_msg.setTitleText(data.getString("body")).setConfirmText(xd.TR("ok"))
                                .setConfirmClickListener(sweetAlertDialog -> {
                                    sweetAlertDialog.dismiss();
                                    finish();
                                });
                        sweet_msg = SweetAlertDialogSetFont(sweet_msg);
                        sweet_msg.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Each menu id goes to an xd helper with the current target. View-profile uses data_target
     * from the last render.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_clear) {
            xd.action_clear(new JSONObject(), true, username_target);
            return true;
        } else if (id == R.id.action_view_profile) {
            try {
                xd.ShowProfileSlider(data_target.getString("profile"), data_target);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (id == R.id.action_report_user) {
            xd.action_report(new JSONObject(), username_target);
            return true;
        } else if (id == R.id.action_block_user) {
            xd.action_block(new JSONObject(), username_target);
            return true;
        } else if (id == R.id.action_remove_friend) {
            xd.action_remove_friend(new JSONObject(), true, username_target);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> PictureActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    onSelectFromGalleryResult(result.getData());
                }
            });

    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {

            try {
                MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Copies the picked content into the app's files directory and only then sends with
        // is_picture true. A failure to open or copy shows a toast and sends nothing.
        try (InputStream input = getContentResolver().openInputStream(data.getData())) {
            // Every pick overwrites the same img_file.jpg, since copyInputStreamToFile opens its stream
            // without append.
            File imgFile = new File(getFilesDir(), "img_file.jpg");
            copyInputStreamToFile(input, imgFile);
            picture_file = imgFile;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), xd.TR("error upload photo"), Toast.LENGTH_LONG).show();
            return;
        }

        send_message_to_server(xd.get_username(), username_target, edt_message.getText().toString(), true);
    }

    /**
     * Copies in 8 KB chunks and writes only the bytes read each time: a 20000-byte image goes as
     * 8192, 8192 and 3616. The output closes itself, and the input belongs to the caller.
     */
    private void copyInputStreamToFile(InputStream inputStream, File file)
            throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            int read;
            byte[] bytes = new byte[8192];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }
    }
    /**
     * LastMessageRead.json maps each target to the time of its newest message, and a new put
     * replaces that target's old value. If the file is missing or bad, the error is ignored and
     * nothing is saved.
     */
    private void SaveReadLastMessage(String last_message_time, String username_target)  {
        try {
            JSONObject read_last_messages = new JSONObject(MainActivity.getInstance().readFromFile("LastMessageRead.json"));
            Log.e("----->",read_last_messages.toString());
            read_last_messages.put(username_target,last_message_time);
            writeToFile(read_last_messages.toString(),"LastMessageRead.json");
        }catch (Exception ignored){

        }


    }
    /**
     * Opens a bottom sheet of preset messages. Send closes it and sends the text of the checked
     * radio button as an ordinary message.
     */
    private void DialogPmDefault() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setContentView(R.layout.dialog_pm_list_default);

        Button btn_send_default_pm = bottomSheetDialog.findViewById(R.id.btn_send_default_pm);
        btn_send_default_pm.setOnClickListener(v -> {

            bottomSheetDialog.dismiss();
            RadioGroup radioGroup = bottomSheetDialog.findViewById(R.id.radio_pms);
            RadioButton answer = bottomSheetDialog.findViewById(radioGroup.getCheckedRadioButtonId());
            send_message_to_server(xd.get_username(),username_target,
                    answer.getText().toString(),false);
        });
        Button btn_cancel_send_default_pm = bottomSheetDialog.findViewById(R.id.btn_cancel_send_default_pm);
        btn_cancel_send_default_pm.setOnClickListener(v -> bottomSheetDialog.dismiss());

        xd.recursiveLoopChildren(bottomSheetDialog.findViewById(R.id.parent));

        // design_bottom_sheet is Material's container id inside BottomSheetDialog. Expanding it
        // shows the whole list without dragging.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetDialog.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        bottomSheetDialog.show();
    }

    /**
     * Overwrites the file named FileName in the app's files directory. Write errors are dropped.
     */
    public void writeToFile(String data, String FileName) {

        try {
            File file = new File(this.getFilesDir(), FileName);
            // FileWriter without the append flag truncates the file, and close() flushes the
            // buffered text to disk.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(data);
            bufferedWriter.close();
        } catch (Exception e) {
        }
    }
}
