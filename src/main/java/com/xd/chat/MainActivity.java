/*
 * Runs the app's main screen: four fragments behind a bottom navigation bar, plus the dialogs,
 * permission handling and interstitial ads around them. onCreate starts MainService, stores the
 * push token, emits "initialize_" over the socket and adds the fragments. Incoming JSON payloads
 * are handled by public methods such as Initializer_, update_friends_list, DialogLikeList and
 * on_change_AccessCall, each of which moves to the UI thread before touching views. data.json
 * holds the latest payload written by Initializer_ or update_friends_list, and onResume feeds it
 * back through Initializer_, so screens fill from disk before a new payload arrives. Shared state
 * lives in the static instance, the xd object and keys written through xd.editor and read through
 * xd.pref.
 */
package com.xd.chat;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;
import com.willy.ratingbar.ScaleRatingBar;
import com.xd.chat.adapter.SearchedAdapter;
import com.xd.chat.adapter.SuggestedAdapter;
import com.xd.chat.model.FriendsModel;
import com.xd.chat.model.SuggestedModel;
import com.xd.chat.socket.IOSocket;
import com.xd.chat.socket.MainService;
import com.xd.chat.ui.LoginOrSignUp;
import com.xd.chat.ui.chat.chat;
import com.xd.chat.ui.friends.FriendsFragment;
import com.xd.chat.ui.newchat.NewChatFragment;
import com.xd.chat.ui.profile.ProfileFragment;
import com.xd.chat.ui.videocall.VideoCallFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    BottomNavigationView navigation;
    /**
     * Each fragment is created once with the activity and kept for its whole life. onCreate adds
     * all four to nav_host_fragment, and after that they are only hidden or shown, so their views
     * keep the listeners Initializer_ attaches when the user switches tabs.
     */
    public final FriendsFragment FriendsFragment = new FriendsFragment();
    public final VideoCallFragment VideoCallFragment = new VideoCallFragment();
    final NewChatFragment NewChatFragment = new NewChatFragment();
    final ProfileFragment ProfileFragment = new ProfileFragment();
    final FragmentManager fm = getSupportFragmentManager();
    /**
     * Tracks the one visible fragment. The navigation listener hides it before showing the newly
     * picked one, so it must always match what is on screen. It starts as FriendsFragment because
     * onCreate adds that fragment without hiding it.
     */
    Fragment active = FriendsFragment;
    private ScaleRatingBar ratingBar;
    public XD xd;
    /**
     * Set in onCreate to the newest MainActivity, so getInstance returns null before the first
     * onCreate and the latest instance after it.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Assigned before anything below calls getInstance(), such as the LastMessageRead.json
        // seeding, which would otherwise dereference null.
        instance = this;

        // xd is built here, before any of the xd.pref, xd.editor or xd.TR calls later in this
        // method.
        xd = new XD(this);
        xd.Setup_Language_Data(new JSONObject());
        // Started on every onCreate; onDestroy stops it with an intent that carries the "stop"
        // action extra.
        startService(new Intent(this,MainService.class));
        xd.initializeBillingClient();

        try {
            // The token fetch is asynchronous. request_initialize, called further down, can run
            // before this listener has stored token_fcm, and in that case it sends whatever value
            // was stored before.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // A failed fetch returns early and leaves any previously stored
                            // token_fcm in place.
                            if (!task.isSuccessful()) {
                                return;
                            }
                            // Get new Instance ID token
                            String token = task.getResult();

                            xd.editor.putString("token_fcm",token).apply();

                            try{
                                // Subscribes to a topic named by xd.get_package(). A failure here
                                // is only logged, and the token is already saved by then.
                                FirebaseMessaging.getInstance().subscribeToTopic(xd.get_package());
                            }catch (Exception e){
                                Log.e("--->","err subscribe");
                            }

                        }
                    });
        } catch (Exception e) { }

        try{
            // Creates LastMessageRead.json with a one-key placeholder object when the file is
            // missing, so it holds a JSON object after the first launch. An existing file is left
            // untouched.
            File file = new File(MainActivity.this.getFilesDir(), "LastMessageRead.json");
            if(file.exists()==false)
            {
                JSONObject JSON = new JSONObject();
                JSON.put("xx","xx");
                getInstance().writeToFile( JSON.toString(), "LastMessageRead.json");
            }
        }catch (Exception e){

        }

        navigation = findViewById(R.id.nav_view);


        // A null tint list makes each menu icon keep its own drawable colours instead of being
        // tinted.
        navigation.setItemIconTintList(null);


        // ColorStateList uses the first row whose states match, so the order matters. An enabled,
        // unchecked item fails row 1 and matches row 2, so it is grey. A checked, enabled item
        // fails rows 1 and 2 and matches row 3, so it is black.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { -android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] { android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[] {
                Color.parseColor("#bfbfbf"),
                Color.parseColor("#bfbfbf"),
                Color.BLACK,
                Color.BLACK
        };

        ColorStateList itemTextColors = new ColorStateList(states, colors);
        navigation.setItemTextColor(itemTextColors);



        // Registered before the fragment transactions and setSelectedItemId, so tab selection
        // always goes through the hide/show code in mOnNavigationItemSelectedListener.
        navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);


        // Each fragment is added in its own transaction and hidden, except FriendsFragment. It is
        // added last and left visible, which matches the initial value of active.
        fm.beginTransaction().add(R.id.nav_host_fragment, ProfileFragment, "ProfileFragment").hide(ProfileFragment).commit();
        fm.beginTransaction().add(R.id.nav_host_fragment, VideoCallFragment, "VideoCallFragment").hide(VideoCallFragment).commit();
        fm.beginTransaction().add(R.id.nav_host_fragment, NewChatFragment, "NewChatFragment").hide(NewChatFragment).commit();
        fm.beginTransaction().add(R.id.nav_host_fragment, FriendsFragment, "FriendsFragment").commit();


        // Highlights the friends tab so the bar agrees with the fragment that is actually visible.
        navigation.setSelectedItemId(R.id.navigation_friends);



        // Titles are set by position, so the menu resource must list the items as profile, video
        // call, new chat, friends. Reordering the menu would put the wrong label on each tab.
        Menu menu = navigation.getMenu();
        menu.getItem(0).setTitle(xd.TR("profile"));
        menu.getItem(1).setTitle(xd.TR("video call"));
        menu.getItem(2).setTitle(xd.TR("new chat"));
        menu.getItem(3).setTitle(xd.TR("friends"));

        //// ############ ___________ [[[[[[[[[[[[ FIRST OPEN APPLICATION ]]]]]]]]]]]]] ___________ ############

        ///> SET SHAREDPREFERENCES
        if(xd.pref.getBoolean("FirstOpenApplication",true)){
            //first time
            xd.editor.putBoolean("FirstOpenApplication",false);
            // First launch: the counter starts at 0. The FirstOpenApplication write just above has
            // no apply of its own and relies on the apply chained on this line of the same
            // xd.editor.
            xd.editor.putInt("CountOpenApplication",0).apply();
        }else{
            //this is not first time
            xd.editor.putInt("CountOpenApplication",xd.pref.getInt("CountOpenApplication",0) + 1).apply();
            // Each later launch adds one, so the counter reads 1, 2, then 3 on the fourth launch,
            // which is the first that qualifies. The rate dialog appears at most once, because
            // RateShowed is set before it shows. It also needs show_rate_dialog, which stays false
            // until Initializer_ stores the server's value.
            if(xd.pref.getInt("CountOpenApplication",0)>=3){
                if(!xd.pref.getBoolean("RateShowed",false)){
                    if(xd.pref.getBoolean("show_rate_dialog",false)){
                        xd.editor.putBoolean("RateShowed",true).apply();
                        DialogRateGooglePlay();
                    }
                }
            }

        }

        // Often does nothing on a first run, because AdMobInitializer returns early until
        // AppUnitId is stored. Initializer_ retries once the payload has provided it.
        if(!MobileAds_IsInitialized){
            AdMobInitializer();
        }

        request_initialize();

        // When a cached payload exists, FriendsThreader is called with an empty object after one
        // second. commit() only schedules the fragment transactions above, so the delay lets them
        // run before the fragment is used.
        if(new File(MainActivity.this.getFilesDir(), "data.json").exists()){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    FriendsFragment.FriendsThreader(new JSONObject());
                }
            }, 1000);
        }
    }

    /**
     * Builds the identity payload (username, android id, language defaulting to "en", package
     * name, stored push token) and emits it as "initialize_". Any exception is swallowed, so a
     * failed emit leaves no log and produces no reply.
     */
    public void request_initialize(){
        try {

            JSONObject JSON = new JSONObject();
            JSON.put("username",xd.get_username());
            JSON.put("android_id",xd.get_android_id());
            JSON.put("lang",xd.pref.getString("lang","en"));
            JSON.put("package_name",xd.get_package());
            JSON.put("token_fcm",xd.pref.getString("token_fcm",""));

            IOSocket.getInstance().getIoSocket().emit("initialize_",JSON);

        }catch (Exception e){

        }
    }

    public void changeNavigationBottomItemTo_friends(JSONObject jsonObject) {

    }
    public void changeNavigationBottomItemTo_newchat() {

        // Goes through the navigation listener, which swaps to NewChatFragment and resets the
        // status bar.
        navigation.setSelectedItemId(R.id.navigation_newchat);

    }

    public void changeNavigationBottomItemTo_expire() {
        //this is to expire

        navigation.setSelectedItemId(R.id.navigation_store);

    }

    /**
     * Caches params as data.json and hands it to FriendsThreader on the UI thread. Because
     * onResume replays data.json through Initializer_, this payload becomes the one replayed next
     * time.
     */
    public void update_friends_list(JSONObject params) {


        runOnUiThread(new Runnable() {
            public void run() {

                Log.e("++++++++>",params.toString());

                writeToFile(params.toString(),"data.json");

                FriendsFragment.FriendsThreader(params);

            }
        });


    }

    /**
     * Applies an initialize payload. On result "success" it stores profile, plan and ad settings
     * and wires the fragments' views; otherwise it sends "account not found" to LoginOrSignUp and
     * shows any other body as an error. is_app_opened only gates the update check, the header logo
     * swap and list_liked; onResume passes false. All steps run in order in one try block, so a
     * missing key or a fragment with no view stops everything after it. For example, a payload
     * without "plan_list" leaves can_use_free_licence, show_rate_dialog, url_rules, ShowAds_Level
     * and the like-list click handlers unset.
     */
    public void Initializer_(JSONObject params, boolean is_app_opened) {

        runOnUiThread(new Runnable() {
            public void run() {

                try{

                    if(params.getString("result").equals("success")){

                        // Marks the session as logged in before anything else, so this flag is set
                        // even if a later step throws.
                        xd.editor.putBoolean("login",true).apply();

                        //data.json
                        writeToFile(params.toString(), "data.json");

                        if(is_app_opened){

                            // Runs only for a fresh payload, so replaying data.json from onResume
                            // never brings back the update dialog.
                            update_checker(params.getInt("last_version"),params.getBoolean("update_force"),params.getString("update_url"));

                        }

                        //Load Translation
                        xd.recursiveLoopChildren(FriendsFragment.getView().findViewById(R.id.parent));
                        xd.recursiveLoopChildren(NewChatFragment.getView().findViewById(R.id.parent));
                        xd.recursiveLoopChildren(ProfileFragment.getView().findViewById(R.id.parent));


                        Log.e("++++++++>",params.toString());
                        // Passes the full payload to FriendsThreader after the translation walk
                        // over the Friends, NewChat and Profile fragment views.
                        FriendsFragment.FriendsThreader(params);


                        // The user_details values are copied under "my_" keys. licence_time is
                        // stored as an int, while the profile text field below shows it read as a
                        // string.
                        JSONObject JSONProfile = params.getJSONObject("user_details");


                        xd.editor.putString("my_username",JSONProfile.getString("username")).apply();
                        xd.editor.putString("my_name",JSONProfile.getString("name")).apply();
                        xd.editor.putString("my_age",JSONProfile.getString("age")).apply();
                        xd.editor.putString("my_gender",JSONProfile.getString("gender")).apply();
                        xd.editor.putString("my_location",JSONProfile.getString("location")).apply();
                        xd.editor.putInt("my_licence_time",JSONProfile.getInt("licence_time")).apply();
                        xd.editor.putString("my_profile",JSONProfile.getString("profile")).apply();
                        xd.editor.putString("my_about",JSONProfile.getString("about")).apply();
                        xd.editor.putBoolean("show_pm_default",JSONProfile.getBoolean("show_pm_default")).apply();

                        ((TextView)ProfileFragment.getView().findViewById(R.id.txt_username)).setText(JSONProfile.getString("username"));
                        // The clipboard copy reads the username text from the view at click time,
                        // so it copies whatever is shown then.
                        ProfileFragment.getView().findViewById(R.id.txt_username).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label", ((TextView) ProfileFragment.getView().findViewById(R.id.txt_username)).getText().toString());
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(getApplicationContext(), xd.TR("username copied"), Toast.LENGTH_LONG).show();

                            }
                        });


                        // The ad unit ids are stored before AdMobInitializer runs, so its "empty"
                        // check passes once the payload supplies AppUnitId.
                        // MobileAds_IsInitialized keeps initialization to once per activity.
                        xd.editor.putString("AppUnitId",params.getString("AppUnitId")).apply();
                        xd.editor.putString("InterstitialUnitId",params.getString("InterstitialUnitId")).apply();

                        if(!MobileAds_IsInitialized){
                            AdMobInitializer();
                        }


                        ((TextView)ProfileFragment.getView().findViewById(R.id.txt_name)).setText(JSONProfile.getString("name"));
                        ((TextView)ProfileFragment.getView().findViewById(R.id.TXT_like)).setText(JSONProfile.getString("like"));

                        ((TextView)ProfileFragment.getView().findViewById(R.id.txt_age)).setText(xd.TR("Age") + ": " + JSONProfile.getString("age"));
                        ((TextView)ProfileFragment.getView().findViewById(R.id.txt_location)).setText(JSONProfile.getString("location"));
                        ((TextView)ProfileFragment.getView().findViewById(R.id.TXT_licence_time)).setText(JSONProfile.getString("licence_time"));



                        //حالا کلید نوتیف رو سینک میکنیم
                        Switch switch_notification = ProfileFragment.getView().findViewById(R.id.switch_notification);
                        // The listener is removed before setChecked so that syncing the stored
                        // state does not fire the handler and announce a change the user did not
                        // make.
                        switch_notification.setOnCheckedChangeListener(null);
                        switch_notification.setChecked(xd.pref.getBoolean("receive_notification", true));

                        switch_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                // After each toggle the switch is disabled for 2000 ms, which
                                // rejects rapid repeat taps. The preference itself is written at
                                // once.
                                switch_notification.setEnabled(false);

                                xd.editor.putBoolean("receive_notification",isChecked).apply();

                                new Handler().postDelayed(new Runnable(){
                                    @Override
                                    public void run(){
                                        switch_notification.setEnabled(true);
                                    }
                                }, 2000);

                                xd.suc_msg(xd.TR("receive notification") + " " + (isChecked ? xd.TR("enabled") : xd.TR("disabled")));

                            }
                        });


                        //حالا کلید اکسس کال رو سینک میکنیم
                        Switch switch_call = ProfileFragment.getView().findViewById(R.id.switch_call);
                        // Same detach-then-set pattern. Without it, setChecked would emit
                        // ChangeAccessCall_ on every Initializer_ run, including each replay from
                        // onResume.
                        switch_call.setOnCheckedChangeListener(null);
                        switch_call.setChecked(JSONProfile.getBoolean("AccessCall"));

                        switch_call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                switch_call.setEnabled(false);

                                // Emits ChangeAccessCall_ with identity fields only; the switch's
                                // new state is not in the payload. on_change_AccessCall shows the
                                // outcome text.
                                getInstance().change_AccessCall();

                                new Handler().postDelayed(new Runnable(){
                                    @Override
                                    public void run(){
                                        switch_call.setEnabled(true);
                                    }
                                }, 2000);
                            }
                        });


                        // The profile field can hold several comma-separated URLs; only the first
                        // is loaded, at 250x250. For "a.jpg,b.jpg", a.jpg is shown.
                        Picasso.get().load((JSONProfile.getString("profile")).split(",")[0]).resize(250, 250).into((CircleImageView)ProfileFragment.getView().findViewById(R.id.profile));

                        JSONObject JSON_PlanList = params.getJSONObject("plan_list");

                        // Each plan_N array is stored as its first two elements joined by a comma,
                        // so ["x", 4] becomes "x,4". An array with fewer than two entries throws
                        // and ends the rest of this block.
                        xd.editor.putString("plan_1",JSON_PlanList.getJSONArray("plan_1").get(0) + "," + JSON_PlanList.getJSONArray("plan_1").get(1)).apply();
                        xd.editor.putString("plan_2",JSON_PlanList.getJSONArray("plan_2").get(0) + "," + JSON_PlanList.getJSONArray("plan_2").get(1)).apply();
                        xd.editor.putString("plan_3",JSON_PlanList.getJSONArray("plan_3").get(0) + "," + JSON_PlanList.getJSONArray("plan_3").get(1)).apply();
                        xd.editor.putString("plan_4",JSON_PlanList.getJSONArray("plan_4").get(0) + "," + JSON_PlanList.getJSONArray("plan_4").get(1)).apply();
                        xd.editor.putString("plan_premium_1",JSON_PlanList.getString("plan_premium_1")).apply();
                        xd.editor.putString("plan_premium_2",JSON_PlanList.getString("plan_premium_2")).apply();
                        xd.editor.putString("plan_premium_3",JSON_PlanList.getString("plan_premium_3")).apply();

                        // These flags feed other code in this class: show_rate_dialog gates the
                        // rate dialog in onCreate, and ShowAds_Level gates
                        // AdmobInterstitialShow_ifLoaded.
                        xd.editor.putBoolean("can_use_free_licence",params.getBoolean("can_use_free_licence")).apply();
                        xd.editor.putBoolean("show_rate_dialog",params.getBoolean("show_rate_dialog")).apply();
                        xd.editor.putString("url_rules",params.getString("url_rules")).apply();
                        xd.editor.putString("ShowAds_Level",params.getString("ShowAds_Level")).apply();

                        (FriendsFragment.getView().findViewById(R.id.constraint_like_list)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // All three fragments' like-list areas call RequestLikeList, whose
                                // reply is shown by DialogLikeList.
                                RequestLikeList();

                            }
                        });
                        (NewChatFragment.getView().findViewById(R.id.constraint_like_list)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                RequestLikeList();

                            }
                        });
                        (ProfileFragment.getView().findViewById(R.id.constraint_like_list)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                RequestLikeList();

                            }
                        });


                        if(is_app_opened){ //update ui for open activity

                            ((TextView)FriendsFragment.getView().findViewById(R.id.fragment_title)).setText("");
                            // Only for a fresh payload, each of the four fragments clears its
                            // title text and shows the logo view instead.
                            FriendsFragment.getView().findViewById(R.id.BingoLogo).setVisibility(View.VISIBLE);

                            ((TextView)NewChatFragment.getView().findViewById(R.id.fragment_title)).setText("");
                            NewChatFragment.getView().findViewById(R.id.BingoLogo).setVisibility(View.VISIBLE);

                            ((TextView)VideoCallFragment.getView().findViewById(R.id.fragment_title)).setText("");
                            VideoCallFragment.getView().findViewById(R.id.BingoLogo).setVisibility(View.VISIBLE);

                            ((TextView)ProfileFragment.getView().findViewById(R.id.fragment_title)).setText("");
                            ProfileFragment.getView().findViewById(R.id.BingoLogo).setVisibility(View.VISIBLE);

                            // list_liked is refreshed only from a fresh payload, never from the
                            // cached replay.
                            xd.editor.putString("list_liked",params.getJSONArray("list_liked").toString()).apply();


                        }

                    }else {



                        if(params.getString("body").equals("account not found")){

                            // Avoids stacking a second login screen when one is already the base
                            // activity of a running task.
                            if(!isActivityRunning(LoginOrSignUp.class)){


                                xd.editor.putBoolean("login",false).apply();
                                // Records which username was rejected before handing control to
                                // LoginOrSignUp and closing this activity.
                                xd.editor.putString("err_username",xd.get_username()).apply();
                                startActivity(new Intent(MainActivity.this,LoginOrSignUp.class));
                                finish();

                            }

                        }else{
                            // Any other failure body is shown to the user as is.
                            xd.err_msg(params.getString("body"));
                        }

                    }

                }catch (Exception e){

                    // Parse errors and missing views are only logged. Steps already done, such as
                    // stored preferences, are kept.
                    Log.e("----------->",e + "::::");

                }

            }
        });

    }

    /**
     * Walks the tasks from getRunningTasks and returns true when a task's base activity class name
     * equals the given class's canonical name, ignoring case. Only each task's root activity is
     * compared, so an activity running above the root of a task is not detected.
     */
    protected Boolean isActivityRunning(Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE))
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;

        return false;
    }

    /**
     * Rebuilds row_LinearLayout from scratch, one inflated row per array entry. It touches views
     * without runOnUiThread, so callers must be on the main thread. On a JSONException, the rows
     * already added stay and the rest are skipped.
     */
    public void update_group_list(JSONArray params) {

        try{

            LinearLayout LinearLayout = NewChatFragment.getView().findViewById(R.id.row_LinearLayout);

            LinearLayout.removeAllViews();

            for (int i = 0; i < params.length(); i++) {

                JSONObject JSON = params.getJSONObject(i);

                View child = getLayoutInflater().inflate(R.layout.item_group, null);

                CircleImageView profile_url = child.findViewById(R.id.profile_url);
                TextView TXT_name = child.findViewById(R.id.TXT_name);

                Picasso.get().load((JSON.getString("profile"))).resize(150, 150).centerCrop().into(profile_url);
                // Captured in a local variable so each row's click opens chat with that row's own
                // username.
                String username = (JSON.getString("username"));
                TXT_name.setText((JSON.getString("name")));

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(MainActivity.this, chat.class);
                        intent.putExtra("username_target",username);
                        startActivity(intent);


                    }
                });

                LinearLayout.addView(child);

            }

        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }



    /**
     * Writes data to FileName in the app's internal files directory, replacing earlier contents
     * because the FileWriter is not in append mode. Any exception is swallowed, so callers cannot
     * tell whether the write succeeded.
     */
    public void writeToFile(String data, String FileName) {

        try {
            File file = new File(MainActivity.this.getFilesDir(), FileName);
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));


            writer.write(data);
            writer.close();



        } catch (Exception e) {

        }


    }



    /**
     * Returns "{}" for a missing file, so callers can always parse an object. Lines are joined
     * without line breaks, which is harmless for JSON. On an IO error it returns what it read so
     * far, possibly an empty string, which then fails to parse in callers such as onResume.
     */
    public String readFromFile(String FileName) {

        StringBuilder text = new StringBuilder();

        try {

            File file = new File(MainActivity.this.getFilesDir(), FileName);



            if(!file.exists()){
                return "{}";
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }

            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return text.toString();

    }



    @Override
    protected void onResume() {

        super.onResume();

        // Replays the cached payload with is_app_opened false, so screens refresh without the
        // update check or the open-only changes.
        if(new File(MainActivity.this.getFilesDir(), "data.json").exists()){
            try {
                getInstance().Initializer_(new JSONObject(getInstance().readFromFile( "data.json")),false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // On Android 13 and later it asks only while the permission is not granted;
        // getNotificationPermission also limits asks by the denial counter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                getNotificationPermission();

            }
        }



    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clears pending posts only on the handler field. The Handlers created inline elsewhere in
        // this class keep their own pending runnables.
        handler.removeCallbacksAndMessages(null);
    }


    ///>* Notification Permission *<\\\
    public void getNotificationPermission(){

        try {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){

                // onRequestPermissionsResult raises the counter on each denial and resets it to 0
                // on a grant. After two denials (0, then 1, then 2) no further request is made.
                if(xd.pref.getInt("deny_POST_NOTIFICATIONS",0)<2){

                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);

                }

            }
        }catch (Exception e){

        }

    }


    /**
     * The dialog cannot be cancelled, so it closes only through btnCancel or btnGo.
     */
    private void DialogRateGooglePlay()
    {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setContentView(R.layout.dialog_rate);
        bottomSheetDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bottomSheetDialog.dismiss();

                ratingBar = bottomSheetDialog.findViewById(R.id.ratingBar);
                float rating = ratingBar.getRating();

                // A rating below 4, such as 3.5, only shows a thank-you toast. A rating of 4 or 5
                // opens the store listing.
                if(rating<4){
                    Toast.makeText(getApplicationContext(), xd.TR("thanks for review"), Toast.LENGTH_LONG).show();
                }else{

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + xd.get_package())));
                    }catch (ActivityNotFoundException e){
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + xd.get_package())));
                    }
                }
            }
        });
        // Runs the same view walk as the other dialogs on the dialog's parent before it is shown.
        xd.recursiveLoopChildren(bottomSheetDialog.findViewById(R.id.parent));
        bottomSheetDialog.show();

    }


    /**
     * With VERSION_CODE 12 and last_version 15, the dialog appears; with equal or higher versions
     * nothing happens. update_force true makes the dialog non-cancellable.
     */
    private void update_checker(int last_version, Boolean update_force, String update_url)
    {

        if(XD.VERSION_CODE<last_version){

            showUpdateDialog(!update_force,update_url);

        }

    }

    private void showUpdateDialog(boolean allow_cancel, String update_url) {

        // Skips building a dialog for an activity that is already finishing, whose window can no
        // longer show one.
        if (isFinishing()){ return; }

        // Fills in the VAR_PACKAGE_NAME placeholder, then copies the result into a final variable
        // so the click lambda can capture it.
        update_url = update_url.replace("VAR_PACKAGE_NAME", xd.get_package());
        final String MY_update_url = update_url;

        runOnUiThread(()->{

            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            bottomSheetDialog.setContentView(R.layout.dialog_update);
            bottomSheetDialog.setCancelable(allow_cancel);
            bottomSheetDialog.findViewById(R.id.bt_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(MY_update_url)));
                    }catch (ActivityNotFoundException ex){
                        // Falls back to the store web page when no app can open the given update
                        // URL.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + xd.get_package())));
                    }
                }
            });


            xd.recursiveLoopChildren(bottomSheetDialog.findViewById(R.id.parent));

            bottomSheetDialog.show();

        });
    }


    /**
     * A first back press only sets this flag and shows a toast. A second press within 2000 ms
     * performs the normal back action, and after 2000 ms the flag is cleared again.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, xd.TR("click back again to exit"), Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }


    /**
     * Hides the current fragment, shows the chosen one and records it in active. The profile tab
     * draws behind a transparent status bar, while the other three restore the white bar. Ids not
     * listed return false, which leaves the item unselected.
     */
    private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        switch (item.getItemId()) {
            case R.id.navigation_profile:

                fm.beginTransaction().hide(active).show(ProfileFragment).commit();
                active = ProfileFragment;

                set_full_screen(getWindow());
                return true;
            case R.id.navigation_video_call:

                fm.beginTransaction().hide(active).show(VideoCallFragment).commit();
                active = VideoCallFragment;

                reset_full_screen(getWindow());
                return true;
            case R.id.navigation_newchat:

                fm.beginTransaction().hide(active).show(NewChatFragment).commit();
                active = NewChatFragment;

                reset_full_screen(getWindow());
                return true;
            case R.id.navigation_friends:

                fm.beginTransaction().hide(active).show(FriendsFragment).commit();
                active = FriendsFragment;

                reset_full_screen(getWindow());
                return true;
        }
        return false;
    };




    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops MainService with an intent that carries the "stop" action extra.
        Intent intent = new Intent(MainActivity.this,MainService.class);
        intent.putExtra("action","stop");
        stopService(intent);

    }



    /*
    ****** Access Call *******
     */

    public void change_AccessCall() {
        // Sends the identity fields as "ChangeAccessCall_". Exceptions are swallowed, so a failed
        // emit produces no message.
        try {

            JSONObject JSON = new JSONObject();
            JSON.put("username",xd.get_username());
            JSON.put("android_id",xd.get_android_id());
            JSON.put("lang",xd.pref.getString("lang","en"));
            JSON.put("package_name",xd.get_package());

            IOSocket.getInstance().getIoSocket().emit("ChangeAccessCall_",JSON);

        }catch (Exception e){

        }
    }

    /**
     * Shows the payload's body as a success or error message on the UI thread, depending on
     * result.
     */
    public void on_change_AccessCall(JSONObject params) {

        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    if(params.getString("result").equals("success")){

                        xd.suc_msg(params.getString("body"));

                    }else{
                        xd.err_msg(params.getString("body"));
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        });

    }
    /**
     * Looks in the stored lang_list for the entry whose symbol equals the current lang. With lang
     * "en" and an entry {"symbol":"en","img":...}, that entry's img is returned. With no match or
     * a parse error it returns the four-letter string "null", not a null reference.
     */
    public String get_img_flag() {

        try {

            JSONArray jsonArray = new JSONArray(xd.pref.getString("lang_list","[]"));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                if(obj.getString("symbol").equals(xd.pref.getString("lang","en"))){
                    return obj.getString("img");
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "null";
    }

    /**
     * Returns the index of the first entry whose username matches. It also returns 0 when nothing
     * matches or an entry fails to parse, the same value as a match on the first entry.
     */
    public int get_position_from_username(JSONArray params, String search_username) {

        try{

            for (int i = 0; i < params.length(); i++) {

                JSONObject JSON = params.getJSONObject(i);

                if((JSON.getString("username")).equals(search_username)){

                    return i;

                }

            }

        }catch (Exception e){
            Log.e("=----->","e"+e);
        }

        return 0;
    }



    /*
    ------ LIKE LIST ------
     */
    public void RequestLikeList() {

        try {

            // The loading view stays up until DialogLikeList dismisses it, or until the catch
            // below does when the emit throws.
            xd.show_loading(true);

            JSONObject JSON = new JSONObject();
            JSON.put("username",xd.get_username());
            JSON.put("android_id",xd.get_android_id());
            JSON.put("lang",xd.pref.getString("lang","en"));
            JSON.put("package_name",xd.get_package());
            JSON.put("token_fcm",xd.pref.getString("token_fcm",""));


            IOSocket.getInstance().getIoSocket().emit("LikeListUsers_",JSON);

        } catch (Exception e) {
            // no reply will come to dismiss it
            xd.dismiss_loading();
        }

    }


    /**
     * Dismisses the loading view first, so it closes whatever the result is. On success it fills a
     * four-column grid with SuggestedAdapter; an empty list shows a warning instead.
     */
    public void DialogLikeList(JSONObject params) {

        runOnUiThread(new Runnable() {
            public void run() {

                xd.dismiss_loading();

                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
                bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                bottomSheetDialog.setContentView(R.layout.dialog_like_list);

                try {

                    if(params.getString("result").equals("success")){

                        JSONArray LikeListUsers = params.getJSONArray("LikeListUsers");

                        RecyclerView recyclerView_LikeList = bottomSheetDialog.findViewById(R.id.recyclerView_LikeList);

                        ArrayList<SuggestedModel> suggestedList = new ArrayList<>();

                        Log.e("11111111>",LikeListUsers.toString());

                        if(LikeListUsers.length()<=0){
                            xd.warn_msg(xd.TR("You have not likes"));
                            // Ends only this runnable, so the dialog built above is never shown.
                            return;
                        }


                        for (int i = 0; i < LikeListUsers.length(); i++) {

                            JSONObject JSONUser = LikeListUsers.getJSONObject(i);
                            SuggestedModel model = new SuggestedModel();

                            model.setName(JSONUser.getString("name"));
                            model.setUsername(JSONUser.getString("username"));
                            model.setProfile_url(JSONUser.getString("profile"));
                            Log.e("----->",JSONUser.getString("profile"));

                            suggestedList.add(model);

                        }

                        recyclerView_LikeList.setAdapter(new SuggestedAdapter(MainActivity.this, suggestedList));
                        recyclerView_LikeList.setLayoutManager(new GridLayoutManager(MainActivity.this,4));
                        bottomSheetDialog.show();


                    }else{
                        xd.err_msg(xd.TR("error get like list"));
                    }

                }catch (Exception e){
                    Log.e("------->",e+":");
                }

            }
        });



    }

    /**
     * onRequestPermissionsResult matches results against these values, so every permission request
     * must pass the same codes.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;
    public static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 112;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA){

            if (xd.checkPermission(new String[]{Manifest.permission.CAMERA})) {

                // Calls onHiddenChanged(false) directly, as if the fragment had just become
                // visible, so it rechecks now that the camera is granted.
                VideoCallFragment.onHiddenChanged(false);


            } else {
                // When a rationale should be shown, the request is repeated at once and the
                // is_never_ask_ flag is set; otherwise only a toast appears.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    xd.requestPermission(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    xd.editor.putBoolean("is_never_ask_" + Manifest.permission.CAMERA, true).apply();
                } else {
                    Toast.makeText(getApplicationContext(), "اجازه دسترسی داده نشد . مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                }
            }

        }else if(requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO){

            if (xd.checkPermission(new String[]{Manifest.permission.RECORD_AUDIO})) {

                // The same recheck for the microphone grant.
                VideoCallFragment.onHiddenChanged(false);


            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    xd.requestPermission(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                    xd.editor.putBoolean("is_never_ask_" + Manifest.permission.RECORD_AUDIO, true).apply();
                } else {
                    Toast.makeText(getApplicationContext(), "اجازه دسترسی داده نشد . مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                }
            }

        }else if (requestCode == MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS){

            if (xd.checkPermission(new String[]{Manifest.permission.POST_NOTIFICATIONS})) {

                // A grant resets the denial counter that getNotificationPermission checks.
                xd.editor.putInt("deny_POST_NOTIFICATIONS",0).apply();

            } else {

                xd.editor.putInt("deny_POST_NOTIFICATIONS",xd.pref.getInt("deny_POST_NOTIFICATIONS",0) + 1).apply();

                Toast.makeText(getApplicationContext(), "اجازه دسترسی داده نشد . مجدد تلاش کنید", Toast.LENGTH_LONG).show();

            }

        }else{
            // Request codes not handled here go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Becomes true only once AdMobInitializer gets past its AppUnitId check; onCreate and
     * Initializer_ both test it.
     */
    private boolean MobileAds_IsInitialized = false;
    private void AdMobInitializer() {

        // "empty" is the default for a key not stored yet. Returning before the flag is set lets a
        // later call from Initializer_ try again.
        if(xd.pref.getString("AppUnitId","empty").equals("empty")){
            return;
        }

        MobileAds_IsInitialized = true;

        try {
            // Reads this app's manifest metadata, logs the ads application id, puts AppUnitId into
            // the returned bundle and logs the id again. A missing metadata bundle throws a
            // NullPointerException, which is caught, and initialization still goes ahead.
            ApplicationInfo ai = MainActivity.this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            Log.e("****>", "Name Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));

            ai.metaData.putString("com.google.android.gms.ads.APPLICATION_ID",xd.pref.getString("AppUnitId","null"));

            Log.e("****>", "ReNamed Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // When initialization finishes, an interstitial load starts and a show attempt is
        // scheduled 6000 ms later. The attempt shows an ad only if the load has finished by then.
        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

                AdmobInterstitial(false);
                AdmobInterstitialShow_ifLoaded(6000);

            }
        });


    }

    /**
     * Holds an interstitial that is loaded but not yet shown; it is null while nothing is loaded
     * and again once an ad has been shown.
     */
    InterstitialAd mInterstitialAd;
    Handler handler = new Handler();
    private void AdmobInterstitial(boolean force_request) {

        runOnUiThread(()->{

            // When an ad is already cached and no reload is forced, it goes straight to the show
            // path, still subject to ShowAds_Level, instead of loading another.
            if(mInterstitialAd != null && !force_request){

                //it's loaded
                AdmobInterstitialShow_ifLoaded(0);
                Log.e("========>", "interstitial Video is Loaded (Return From Load)."+"");

                return; //return means no admob requested
            }

            Log.i("------->", "InterstitialUnitId: " + xd.pref.getString("InterstitialUnitId", "null"));
            Log.e("========>", "REQUEST"+"");
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(MainActivity.this, xd.pref.getString("InterstitialUnitId", "null"), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;
                            Log.e("========>", "onAdLoaded"+"");

                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    Log.e("========>", "dismissed"+"");

                                    // onAdShowedFullScreenContent clears the reference before
                                    // dismissal, so this check holds after a normal show. Ads
                                    // therefore cycle load, show, dismiss, load.
                                    if(mInterstitialAd==null){
                                        // the shown ad was closed, request the next one
                                        Log.e("========>", "REQUEST 2"+"");
                                        AdmobInterstitial(false);
                                    }

                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    Log.d("TAG", "The ad failed to show.");
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    mInterstitialAd = null;
                                    Log.d("TAG", "The ad was shown.");
                                }
                            });
                        }

                        // A failed load is only logged and not retried here; the next call to
                        // AdmobInterstitial tries again.
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error
                            Log.e("========>", "onAdFailedToLoad AdmobInterstitial: "+loadAdError.getMessage() + " | " + xd.pref.getString("InterstitialUnitId", "null"));

                        }
                    });


        });

    }

    /**
     * After delay_ms it applies ShowAds_Level (default "high"). "high" always goes on; "medium"
     * skips when get_random_range(0,2) returns 0; "low" skips when get_random_range(0,3) returns
     * 0; "off" never shows. Any other value goes on like "high", and an ad is then shown only if
     * one is loaded.
     */
    public void AdmobInterstitialShow_ifLoaded(int delay_ms) {

        runOnUiThread(()->{

            // Created inside runOnUiThread, so this Handler posts to the main looper.
            new Handler().postDelayed(new Runnable() {

                public void run() {

                    if(xd.pref.getString("ShowAds_Level","high").equals("high")){

                        //go & show admob

                    }else if(xd.pref.getString("ShowAds_Level","high").equals("medium")){

                        if(xd.get_random_range(0,2)==0){
                            return;//don't show admob
                        }

                    }else if(xd.pref.getString("ShowAds_Level","high").equals("low")){

                        if(xd.get_random_range(0,3)==0){
                            return;//don't show admob
                        }

                    }else if(xd.pref.getString("ShowAds_Level","high").equals("off")){

                        return;//don't show admob

                    }

                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(MainActivity.this);
                        Log.e("========>", "interstitial is Showed."+"");
                    } else {
                        Log.e("========>", "The interstitial ad wasn't ready yet."+"");
                    }


                }
            }, delay_ms);


        });


    }

    /**
     * Lays content out behind the status bar with stable insets, clears the light-status-bar flag
     * so the icons turn light, and makes the bar transparent.
     */
    public void set_full_screen(Window w){

        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        w.getDecorView().setSystemUiVisibility(w.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        w.setStatusBarColor(Color.TRANSPARENT);

    }

    /**
     * setSystemUiVisibility replaces all flags, so this single flag also drops the layout flags
     * set by set_full_screen, giving a white bar with dark icons.
     */
    public void reset_full_screen(Window w){

        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        w.setStatusBarColor(Color.WHITE);

    }

    /**
     * Reads friends_list, hides the loading view and shows the not-found view only for an empty
     * list. It builds one FriendsModel per entry, with last message text "empty", in a two-column
     * grid using row_searched. Views are found through the activity, so each id resolves to the
     * first match among the attached fragments. A missing key stops the build, and the visibility
     * changes already made stay.
     */
    public void FriendsListSuggested_setup(JSONObject params) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RecyclerView recyclerView_users = findViewById(R.id.ChatListSuggested);

                try {

                    JSONArray jsonArray = params.getJSONArray("friends_list");

                    ArrayList<FriendsModel> suggestedList = new ArrayList<>();

                    findViewById(R.id.layout_loading).setVisibility(View.GONE);

                    if(jsonArray.length()<=0){
                        findViewById(R.id.layout_not_found).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.layout_not_found).setVisibility(View.GONE);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        FriendsModel model = new FriendsModel();

                        JSONObject JSON = jsonArray.getJSONObject(i);

                        model.setName(JSON.getString("name"));
                        model.setUsername(JSON.getString("username"));
                        model.setOnline(JSON.getString("online"));
                        model.setProfile_url(JSON.getString("profile"));
                        model.setIMG_badge(JSON.getString("badge"));
                        model.setAge(JSON.getString("age"));
                        model.setLocation(JSON.getString("location"));
                        model.setGender(JSON.getString("gender"));
                        model.setLike(JSON.getString("like"));

                        model.setLast_message_text("empty");

                        suggestedList.add(model);

                    }

                    recyclerView_users.setAdapter(new SearchedAdapter(MainActivity.this, suggestedList , R.layout.row_searched));
                    recyclerView_users.setLayoutManager(new GridLayoutManager(MainActivity.this,2));


                }catch (Exception e){

                    Log.e("(((((((-->>>)))))))",e.toString());

                }

            }
        });

    }


    /**
     * Same build as FriendsListSuggested_setup, but it reads VideoCallListSuggested, also sets the
     * thumbnail URL and uses the video_call_item_ layout.
     */
    public void VideoCallListSuggested_setup(JSONObject params) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RecyclerView recyclerView_users = findViewById(R.id.VideoCallListSuggested);

                try {

                    JSONArray jsonArray = params.getJSONArray("VideoCallListSuggested");

                    ArrayList<FriendsModel> suggestedList = new ArrayList<>();

                    findViewById(R.id.layout_loading).setVisibility(View.GONE);

                    if(jsonArray.length()<=0){
                        findViewById(R.id.layout_not_found).setVisibility(View.VISIBLE);
                    }else{
                        findViewById(R.id.layout_not_found).setVisibility(View.GONE);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        FriendsModel model = new FriendsModel();

                        JSONObject JSON = jsonArray.getJSONObject(i);

                        model.setName(JSON.getString("name"));
                        model.setUsername(JSON.getString("username"));
                        model.setOnline(JSON.getString("online"));
                        model.setProfile_url(JSON.getString("profile"));
                        model.setIMG_badge(JSON.getString("badge"));
                        model.setThumbnail_video_call_url(JSON.getString("thumbnail"));
                        model.setAge(JSON.getString("age"));
                        model.setLocation(JSON.getString("location"));
                        model.setGender(JSON.getString("gender"));
                        model.setLike(JSON.getString("like"));

                        model.setLast_message_text("empty");

                        suggestedList.add(model);

                    }

                    recyclerView_users.setAdapter(new SearchedAdapter(MainActivity.this, suggestedList, R.layout.video_call_item_));
                    recyclerView_users.setLayoutManager(new GridLayoutManager(MainActivity.this,2));


                }catch (Exception e){

                    Log.e("(((((((-->>>)))))))",e.toString());

                }

            }
        });

    }


    /**
     * The dialog is always built but shown only when result is "success"; otherwise it is dropped
     * without being displayed.
     */
    public void DialogStoreSuccess(JSONObject params) {

        runOnUiThread(new Runnable() {
            public void run() {


                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
                bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setContentView(R.layout.dialog_store_success);
                bottomSheetDialog.findViewById(R.id.btnGo).setOnClickListener(e->{

                    bottomSheetDialog.dismiss();

                    // Sends MainService the "stop" action, then starts Splash in a new task before
                    // this activity finishes.
                    Intent intent = new Intent(MainActivity.this, MainService.class);
                    intent.putExtra("action", "stop");
                    MainActivity.this.startService(intent);

                    // restart the app from the splash screen
                    Intent mStartActivity = new Intent(MainActivity.this, Splash.class);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(mStartActivity);
                    finish();
                    // Exits the process after Splash has been started, so no code in this handler
                    // runs after this call.
                    Runtime.getRuntime().exit(0);


                });

                xd.recursiveLoopChildren(bottomSheetDialog.findViewById(R.id.parent));

                try {
                    if(params.getString("result").equals("success")){
                        bottomSheetDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
