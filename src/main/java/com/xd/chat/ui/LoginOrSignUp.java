/*
 * Sign-in screen offering Google sign-in, guest sign-in and sign-out. It applies language and
 * fonts, starts a download of the background image into the files directory, and shows any saved
 * copy or else a bundled drawable. Both sign-in paths write identity fields to the XD preferences
 * and then open ProfileEdit in edit mode; the Google result comes back through onActivityResult
 * under RC_SIGN_IN. A Google account still remembered at start is revoked and the screen restarts,
 * so sign-in begins from a signed-out state.
 */
package com.xd.chat.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;
import com.xd.chat.MainActivity;
import com.xd.chat.R;
import com.xd.chat.Splash;
import com.xd.chat.XD;
import com.xd.chat.ui.profile.ProfileEdit;

import java.io.File;

import org.json.JSONObject;

public class LoginOrSignUp extends AppCompatActivity {
    // global variables
    private static LoginOrSignUp instance;
    XD xd;
    GoogleSignInAccount account;
    private GoogleSignInClient mSignInClient;

    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Returns the instance stored by the latest onCreate; nothing in this class sets it back to
     * null.
     */
    public static LoginOrSignUp getInstance() {
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only once in onCreate, so the window setting is applied again
        // after returning from another activity.
        MainActivity.getInstance().set_full_screen(getWindow());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_or_sign_up);

        instance = LoginOrSignUp.this;
        xd = new XD(LoginOrSignUp.this);
        xd.Setup_Language_Data(new JSONObject());

        //set fonts and language data to the whole <LinearLayout> elements
        ViewGroup mContainer = findViewById(R.id.parent);
        // Must come after setContentView so the whole view tree under parent already exists.
        xd.recursiveLoopChildren(mContainer);


        // download and load large image background
        AndroidNetworking.download(
                xd.pref.getString("splash_image", getString(R.string.splash_img)),
                getFilesDir().toString(),
                "splash.jpg"
        ).build().startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                Log.e("---->", "ok");
            }
            @Override
            public void onError(ANError anError) {
            }
        });
        // The download runs asynchronously, so the saved file may not exist yet at this point; a
        // first visit can show the bundled drawable while later visits use the saved file. Any
        // exception while loading is ignored.
        try {
            if (new File(getFilesDir().toString() + "/splash.jpg").exists()){
                Picasso.get()
                        .load(new File(getFilesDir().toString() + "/splash.jpg"))
                        .into((ImageView) findViewById(R.id.splash_bg));
            }else {
                Picasso.get()
                        .load(R.drawable.splash_bg)
                        .into((ImageView) findViewById(R.id.splash_bg));
            }
        }catch (Exception ignored){}


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mSignInClient = GoogleSignIn.getClient(this, gso);
        // Null unless an earlier Google sign-in is still remembered on the device; it is checked
        // at the end of onCreate.
        account = GoogleSignIn.getLastSignedInAccount(this);

        // buttons listeners
        findViewById(R.id.google_signin).setOnClickListener(
                view -> startActivityForResult(
                mSignInClient.getSignInIntent(), RC_SIGN_IN)
        );
        // revokeAccess returns a task that is not awaited here, so Splash starts at once.
        findViewById(R.id.google_signout).setOnClickListener(view -> {
            mSignInClient.revokeAccess();

            startActivity(new Intent(LoginOrSignUp.this, Splash.class));
            finish();
        });
        findViewById(R.id.auto_login).setOnClickListener(view -> {
            // Guest sign-in stores the default profile image with a trailing comma, the same
            // format the Google path uses, then stores a random username.
            xd.editor.putString("my_profile", getString(R.string.default_profile) + ",").apply();
            xd.editor.putString("signin_type", "guest").apply();
            xd.editor.putString("my_username", xd.create_random_username()).apply();

            // go to profile editing
            Intent intent = new Intent(LoginOrSignUp.this, ProfileEdit.class);
            intent.putExtra("action", "edit");
            startActivity(intent);
            finish();
        });
        // The relaunch runs onCreate again, and this branch repeats until getLastSignedInAccount
        // returns null.
        if (account != null){
            mSignInClient.revokeAccess();

            // Restart activity
            Intent intent = new Intent(LoginOrSignUp.this, LoginOrSignUp.class);
            // This instance is finished before its replacement is started, so the back stack holds
            // only the new one.
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN){
            // The result is read at once through isSuccessful, with no listener added.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()){
                //success
                Toast.makeText(getApplicationContext(), xd.TR("SUCCESS"), Toast.LENGTH_LONG).show();
                GoogleSignInAccount account = task.getResult();
                String name = account.getDisplayName();
                String first_name = account.getGivenName();
                String last_name = account.getFamilyName();
                String email = account.getEmail();
                String id = account.getId();
                String token_id = account.getIdToken();

                Log.e("2----->", id + ":::");

                Uri photoUrl = account.getPhotoUrl();
                String str_photoUrl = String.valueOf(photoUrl);
                if (String.valueOf(photoUrl).isEmpty() || (photoUrl == null)){
                    str_photoUrl = getString(R.string.default_profile);
                }

                // save in phone memory
                xd.editor.putString("my_profile", str_photoUrl + ",").apply();
                xd.editor.putString("temp_profile", str_photoUrl + ",").apply();
                xd.editor.putString("my_name", name).apply();
                xd.editor.putString("my_username", email.replace("@gmail.com","")).apply();
                xd.editor.putString("auth_id", id).apply();
                xd.editor.putString("auth_token", token_id).apply();
                xd.editor.putString("signin_type", "google").apply();

                Intent intent = new Intent(LoginOrSignUp.this, ProfileEdit.class);
                intent.putExtra("action", "edit");
                // with_upload is set only on the Google path; the guest path omits it.
                intent.putExtra("with_upload", true);
                startActivity(intent);
                finish();
            }else {
                // On failure the exception is shown and logged, and the screen stays open for
                // another attempt.
                Toast.makeText(getApplicationContext(), "ERR: " + task.getException(), Toast.LENGTH_LONG).show();
                Log.e("---->", "ERR: " + task.getException());
            }
        }
    }
}
