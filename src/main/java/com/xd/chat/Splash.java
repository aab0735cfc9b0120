/*
 * Launch screen: it shows a splash image, stops with a dialog when neither Wi-Fi nor mobile data
 * is connected, and otherwise races a Google Play in-app update query against a three-second
 * timer. Whichever finishes first claims the flow through the shared flags
 * success_response_google_play and timer_passed, then calls SplashInitializer. SplashInitializer
 * always ends in LangInstaller, which stores downloaded language data and opens MainActivity, or
 * on first launch calls xd.Lang_list instead. An offered update goes through startUpdateFlow, and
 * its outcome arrives in onActivityResult, which either resumes SplashInitializer or queries Play
 * again.
 */
package com.xd.chat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    Handler handler = new Handler();
    /**
     * Public statics, set in onCreate only on the connected path. VERSION_CODE stays 0 if the
     * package lookup fails, so any version code Play reports compares as newer.
     */
    public static String PACKAGE_NAME;
    public static int VERSION_CODE;
    /**
     * Set by either Play listener once it answers. When the timer then finds it true, it returns
     * without touching timer_passed, so later checkUpdate calls from onActivityResult still get
     * through.
     */
    private boolean success_response_google_play;
    /**
     * Set only by the timer, and only when Play has not answered yet; from then on both listeners
     * in checkUpdate return without doing anything.
     */
    private boolean timer_passed;
    /**
     * Request code that ties the update prompt to its result in onActivityResult.
     */
    private static final int FLEXIBLE_APP_UPDATE_REQ_CODE = 124;
    private AppUpdateManager appUpdateManager;
    private XD xd;
    /**
     * Set in startUpdateFlow when the offered version is at least 10 codes ahead; it decides
     * whether a cancelled prompt is shown again.
     */
    private boolean update_is_force = false;
    /**
     * True when any network of type WIFI or MOBILE reports connected. Other network types are not
     * counted, and an empty list gives false.
     */
    private boolean haveNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context. CONNECTIVITY_SERVICE);
        NetworkInfo [] netInfo = connectivityManager.getAllNetworkInfo();
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifiAvailable = true ;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    mobileAvailable = true ;
        }
        return wifiAvailable || mobileAvailable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets content draw behind the status bar, which is made transparent. Doing this in
        // onResume reapplies it each time the screen comes back.
        View newDecorView = getWindow().getDecorView();
        newDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        xd = new XD(Splash.this);
        xd.Setup_Language_Data(new JSONObject());
        xd.recursiveLoopChildren(findViewById(R.id.parent));

        // Downloads the URL stored under splash_image in xd.pref, or the splash_img string, into
        // files/splash.jpg; errors are ignored. The download is asynchronous, so the existence
        // check below doesn't wait for it and normally finds a file saved on an earlier launch, or
        // uses the bundled drawable when there is none.
        AndroidNetworking.download(xd.pref.getString("splash_image", getString(R.string.splash_img)),getFilesDir().toString(),"splash.jpg")
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.e("---->" ,"ok");
                    }
                    @Override
                    public void onError(ANError error) {
                    }
                });
        // Any failure while picking or loading the image is swallowed, leaving the view as the
        // layout set it.
        try{
            if(new File(getFilesDir().toString() + "/splash.jpg").exists()){
                Picasso.get().load(new File(getFilesDir().toString() + "/splash.jpg")).into((ImageView)findViewById(R.id.splash_bg));
            }else{
                Picasso.get().load(R.drawable.splash_bg).into((ImageView)findViewById(R.id.splash_bg));
            }
        }catch (Exception e){
        }

        // Without a connection nothing else runs: no update check and no timer. The dialog can't
        // be cancelled, and its only button closes the activity.
        if(!haveNetworkConnection()){
            SweetAlertDialog sweetAlertDialog=new SweetAlertDialog(this,SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(xd.TR("internet error title"))
                    .setContentText(xd.TR("internet error body"))
                    .setConfirmText(xd.TR("submit"))
                    .setConfirmClickListener(sweetAlertDialog1 -> {
                        sweetAlertDialog1.dismiss();
                        finish();
                    });
            sweetAlertDialog.setCancelable(false);
            SweetAlertDialogSetFont(sweetAlertDialog).show();
        }else{
            try {
                VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ((TextView) findViewById(R.id.TXT_version)).setText("V " + VERSION_CODE);
            PACKAGE_NAME = getApplicationContext().getPackageName();
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            // The Play query and the timer below start together; the two flags decide which one
            // proceeds.
            checkUpdate();

            // check google update 3 seconds then bypass that
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Returns if the activity was destroyed during the wait, so a closed screen
                    // starts no request or activity.
                    if (isDestroyed()) return;
                    if(success_response_google_play) return;
                    // and a Play answer that comes later must not start it a second time either
                    timer_passed=true;
                    SplashInitializer();
                }
            }, 3000);
        }
    }
    /**
     * Looks up the device's country from a public IP info endpoint. A match on ir, a parse error
     * and a request error all go to DialogInternetError, which calls LangInstaller, and any other
     * country calls LangInstaller directly, so every outcome ends in the language download.
     */
    private void SplashInitializer(){
        AndroidNetworking.get("https://ipinfo.io/json")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            if(response.getString("country").toLowerCase(Locale.ROOT).equals("ir")){
                                DialogInternetError();
                            }else{
                                LangInstaller();
                            }
                        }catch (Exception e){
                            DialogInternetError();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        DialogInternetError();
                    }
                });
    }
    /**
     * Fetches the language file as a string and expects a JSON object holding LANG_LIST_JSON,
     * saved as text under lang_list, and DATA_LIST_JSON, passed to xd.Setup_Language_Data.
     */
    private void LangInstaller(){
        AndroidNetworking.get(getString(R.string.lang_content))
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("res -->" , response);

                        try {
                            xd.editor.putString("lang_list",String.valueOf(new JSONObject(response).getJSONArray("LANG_LIST_JSON"))).apply();
                            xd.Setup_Language_Data(new JSONObject(response).getJSONObject("DATA_LIST_JSON"));
                            // On the first launch only, this hands off to xd.Lang_list(true) and
                            // returns without opening MainActivity. The first_open_passed flag is
                            // written after that call, so later launches go straight through.
                            if(!xd.pref.getBoolean("first_open_passed",false)){
                                xd.Lang_list(true);
                                xd.editor.putBoolean("first_open_passed",true).apply();
                                return;
                            }
                        } catch (JSONException e) {
                            // A malformed response skips storing and the first-launch step, and
                            // falls through to opening MainActivity.
                            e.printStackTrace();
                        }
                        xd.recursiveLoopChildren(findViewById(R.id.parent));
                        startActivity(new Intent(Splash.this , MainActivity.class));
                        finish();
                    }
                    @Override
                    public void onError(ANError error) {
                        Log.e("err -->" , ":" + error);
                        startActivity(new Intent(Splash.this , MainActivity.class));
                        finish();
                    }
                });
    }
    /**
     * The fonts are set from an OnShowListener, when the dialog's views can be found. The same
     * dialog is returned so the caller can chain show().
     */
    private SweetAlertDialog SweetAlertDialogSetFont(SweetAlertDialog sweetAlertDialog){
        sweetAlertDialog.setOnShowListener(di -> {
            SweetAlertDialog dialog = (SweetAlertDialog) di;
            ((TextView)dialog.findViewById(R.id.title_text)).setTypeface(ResourcesCompat.getFont(Splash.this,R.font.iran_sans_medium));
            ((TextView)dialog.findViewById(R.id.content_text)).setTypeface(ResourcesCompat.getFont(Splash.this,R.font.iran_sans_medium));
            ((Button)dialog.findViewById(R.id.confirm_button)).setTypeface(ResourcesCompat.getFont(Splash.this,R.font.iran_sans_medium));
            ((Button)dialog.findViewById(R.id.cancel_button)).setTypeface(ResourcesCompat.getFont(Splash.this,R.font.iran_sans_medium));
        });
        return sweetAlertDialog;
    }

    /**
     * Both listeners do nothing once the timer has fired. A failed query logs the error and starts
     * the splash flow.
     */
    private void checkUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if(timer_passed) return;
            success_response_google_play=true;
            // Example: installed 40 and Play reports 40 or lower, so the splash flow starts here.
            if (appUpdateInfo.availableVersionCode() <= VERSION_CODE){
                SplashInitializer();
            }
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startUpdateFlow(appUpdateInfo);
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startUpdateFlow(appUpdateInfo);
            } else if (appUpdateInfo.availableVersionCode() > VERSION_CODE) {
                // a newer version that can't be offered here: the splash flow goes on as well
                SplashInitializer();
            }
        }).addOnFailureListener(err -> {
            if(timer_passed) return;
            success_response_google_play=true;
            Log.e("===========>",":"+err);
            SplashInitializer();
        });
    }
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        try {
            // Example: installed 40 and offered 50 gives 50 - 10 = 40 >= 40, so the update counts
            // as forced; offered 49 gives 39, so it does not.
            if((appUpdateInfo.availableVersionCode() - 10) >= VERSION_CODE){
                update_is_force = true;
            }
            // The user's answer to the prompt returns through onActivityResult with
            // FLEXIBLE_APP_UPDATE_REQ_CODE.
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    Splash.this,
                    FLEXIBLE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are left to the superclass call above.
        if (requestCode == FLEXIBLE_APP_UPDATE_REQ_CODE) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(),xd.TR("update body"), Toast.LENGTH_LONG).show();
                // A forced update queries Play again, which reopens the prompt while the update is
                // still offered; an optional one lets the splash flow go on.
                if(update_is_force){
                    checkUpdate();
                }else{
                    SplashInitializer();
                }
            }else if (resultCode == RESULT_OK){
                Toast.makeText(getApplicationContext(),"Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                // the flexible update downloads in the background while the app goes on
                SplashInitializer();
            }else{
                Toast.makeText(getApplicationContext(),"Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                // Any other result code queries Play again instead of continuing.
                checkUpdate();
            }
        }
    }

    // continues with the language download in every case
    private void DialogInternetError(){
        LangInstaller();
    }
}
