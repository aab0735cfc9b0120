/*
 * Exercises the profile-edit screen: reaching it after a Google sign-in, adding a gallery picture,
 * deleting pictures, and the location-verify button. The helpers read the stub server's JSON data
 * file directly, open the screen through the profile tab, and open the picture sheet from the
 * pencil. url_file_uploaded is the screen's list of picture urls, each followed by a comma, with
 * the newest first. Server-side values are checked only after Save, because edits stay on the
 * screen until then.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.xd.chat.ui.LoginOrSignUp;
import com.xd.chat.ui.profile.ProfileEdit;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /**
     * The Robolectric application, used here for shared preferences, the cache directory and
     * string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The user's profile row of the server's data file. */
    private static JSONObject stored(String username) throws Exception {
        // Reads the whole file on every call, so it sees what the server last wrote; getJSONObject
        // throws if the user has no row.
        return new JSONObject(new String(Files.readAllBytes(server.data.toPath()))).getJSONObject("users").getJSONObject(username);
    }

    /** Runs the app as that user up to the profile tab's "Edit profile" screen. */
    private static ProfileEdit editAs(AppHost host, String username) {
        host.startAs(username);
        host.tap("profile");
        host.tap("Edit profile");
        return host.find(ProfileEdit.class);
    }

    /** The pencil on the picture, then one of the sheet's two icons. */
    private static void pictureSheet(AppHost host, ProfileEdit edit, int icon) {
        edit.findViewById(R.id.edit).performClick();
        // The step between the clicks lets the pencil's sheet be shown before getLatestDialog
        // looks it up.
        host.step();
        ShadowDialog.getLatestDialog().findViewById(icon).performClick();
        host.step();
    }

    @Test
    public void googleSignInOpensProfileEditAndUploadsThePictureAgain() throws Exception {
        // the language was picked on an earlier run; no account yet
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("first_open_passed", true).putString("lang", "en").commit();
        AppHost host = new AppHost();
        host.start(Splash.class, null);
        host.runUntil(() -> host.find(LoginOrSignUp.class) != null);
        LoginOrSignUp login = host.find(LoginOrSignUp.class);
        host.tap("Sign in with Google");
        // The started intent is peeked rather than consumed, and is passed back below as the
        // request that the result answers.
        Intent signIn = shadowOf(login).peekNextStartedActivityForResult().intent;
        // the sign-in service's answer, as GoogleSignIn.getSignedInAccountFromIntent reads it
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-1").put("tokenId", "token")
                .put("email", "frank@gmail.com").put("displayName", "Frank").put("photoUrl", "https://localhost:3443/files/erin.png")
                .put("expirationTime", "4102444800").put("obfuscatedIdentifier", "g-1").put("grantedScopes", new JSONArray()).toString());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        host.runUntil(() -> host.find(ProfileEdit.class) != null);
        ProfileEdit edit = host.find(ProfileEdit.class);
        // with_upload in the launch intent tells the screen to fetch the account picture and
        // upload it again.
        assertTrue(edit.getIntent().getBooleanExtra("with_upload", false));
        assertTrue(AppHost.texts(edit.getWindow().getDecorView()).containsAll(List.of("frank", "Frank")));
        // the account's picture is downloaded and uploaded again: its new url replaces it
        host.runUntil(() -> !edit.url_file_uploaded.contains("erin.png"));
        // After the re-upload the list holds exactly one url, a 16-hex-digit .jpg name, followed
        // by the trailing comma.
        assertTrue(edit.url_file_uploaded.matches("https://localhost:3443/files/[0-9a-f]{16}\\.jpg,"));
        // signin_type in MyPref records which sign-in path was used.
        assertEquals("google", app.getSharedPreferences("MyPref", 0).getString("signin_type", ""));
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndSavedFirst() throws Exception {
        AppHost host = new AppHost();
        ProfileEdit edit = editAs(host, "dave");
        pictureSheet(host, edit, R.id.add_photo);
        // The picker intent is the newest one handed outside the app.
        Intent pick = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the gallery's answer: a picture of the phone
        File picture = new File(app.getCacheDir(), "picked.png");
        // The gallery result points at a file copied into the app's cache directory and is read
        // through a file Uri.
        Files.copy(new File("stubs/server/files/bob.png").toPath(), picture.toPath());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Waits until the new upload has been put in front, that is, until the list no longer
        // starts with the old picture.
        host.runUntil(() -> !edit.url_file_uploaded.startsWith("https://localhost:3443/files/dave.png"));
        String uploaded = edit.url_file_uploaded.split(",")[0];
        // With an upload named U the list becomes U, the comma, then the old picture and its
        // comma: the existing picture is kept after the new one.
        assertEquals(uploaded + ",https://localhost:3443/files/dave.png,", edit.url_file_uploaded);
        host.tap("Accept Privacy Policy");
        host.tap("Save");
        host.runUntil(() -> host.shown("sign in successfully") != null);
        // The server stores the list without the trailing comma.
        assertEquals(uploaded + ",https://localhost:3443/files/dave.png", stored("dave").getString("profile"));
        host.tap("submit");
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void deletingPhotosRemovesTheFirstAndEndsAtTheDefaultPicture() throws Exception {
        AppHost host = new AppHost();
        ProfileEdit edit = editAs(host, "alice");
        pictureSheet(host, edit, R.id.delete_photo);
        // The first delete drops the first url, so only the second url and its comma are left.
        assertEquals("https://localhost:3443/files/alice_call.png,", edit.url_file_uploaded);
        pictureSheet(host, edit, R.id.delete_photo);
        // Deleting the last picture leaves the default_profile string instead of an empty list,
        // and a further delete keeps it, so the list is not emptied.
        assertEquals(app.getString(R.string.default_profile) + ",", edit.url_file_uploaded);
        pictureSheet(host, edit, R.id.delete_photo);
        assertEquals(app.getString(R.string.default_profile) + ",", edit.url_file_uploaded);
        // nothing goes to the server before save
        assertEquals("/files/alice.png,/files/alice_call.png", stored("alice").getString("profile"));
    }

    @Test
    public void verifyLocationAsksForGpsAndPermissionButFindsNoLocationWithoutPlayServices() throws Exception {
        AppHost host = new AppHost();
        ProfileEdit edit = editAs(host, "carol");
        // The count of intents handed out so far; if it is unchanged later, no settings or other
        // screen was started.
        int asked = host.outside.size();
        // GPS off: the settings check of Play services fails here, and nothing more happens
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.tap("✔ verified");
        host.runFor(1000);
        assertEquals(asked, host.outside.size());
        // GPS on: the location permission is asked first; refused, it is noted
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.tap("✔ verified");
        // The permission request is checked before it is answered; answerPermissions replies to
        // that pending request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(false);
        // A refusal is noted in MyPref under is_never_ask_ followed by the permission name.
        assertTrue(app.getSharedPreferences("MyPref", 0).getBoolean("is_never_ask_" + Manifest.permission.ACCESS_FINE_LOCATION, false));
        // granted: 2 s later the last location is asked of Play services, which fails here: nothing is stored
        host.tap("✔ verified");
        host.answerPermissions(true);
        // Running 3 s covers the 2 s delay before the last location is asked for.
        host.runFor(3000);
        assertEquals("Paris", app.getSharedPreferences("MyPref", 0).getString("my_location", ""));
    }
}
