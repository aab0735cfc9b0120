/*
 * Takes a new install through Splash, the language choice and LoginOrSignUp to the guest
 * ProfileEdit form, then fills it in and saves it. The first test ends on MainActivity showing the
 * saved name and age. The second checks the form's own checks, gender before policy, and that a
 * server refusal gives the button back enabled.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.xd.chat.ui.LoginOrSignUp;
import com.xd.chat.ui.profile.ProfileEdit;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /** A first run as a new user: the language, then LoginOrSignUp (the server knows no such account), then the guest login. */
    private static ProfileEdit guestForm(AppHost host) {
        host.start(Splash.class, null);
        host.runUntil(() -> host.shown("English") != null);
        host.tap("English");
        host.runUntil(() -> host.find(LoginOrSignUp.class) != null);
        host.tap("Continue as guest");
        host.runUntil(() -> host.find(ProfileEdit.class) != null);
        return host.find(ProfileEdit.class);
    }

    /**
     * Reads the current text of the view with that id, which is cast to TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void guestSignsUpThenMainActivityShowsTheProfile() {
        AppHost host = new AppHost();
        ProfileEdit form = guestForm(host);
        ((EditText) form.findViewById(R.id.edittext_name)).setText("Gina");
        ((EditText) form.findViewById(R.id.edittext_age)).setText("33");
        host.tap("Female");
        host.tap("Accept Privacy Policy");
        host.tap("Save");
        host.runUntil(() -> host.shown("sign in successfully") != null);
        host.tap("submit");
        // Waits for both the activity and its name text, because the profile appears only after
        // the server answers.
        host.runUntil(() -> host.find(MainActivity.class) != null && "Gina".equals(text(host.find(MainActivity.class), R.id.txt_name)));
        host.tap("profile");
        MainActivity main = host.find(MainActivity.class);
        assertEquals("Age: 33", text(main, R.id.txt_age));
        // A new account starts with a licence time of 0.
        assertEquals("0", text(main, R.id.TXT_licence_time));
        assertNull(host.find(ProfileEdit.class));
    }

    @Test
    public void saveIsRefusedWithoutGenderOrPolicyAndComesBackAfterServerRefusal() {
        // another phone than the other test's, so another guest username
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "second-phone");
        AppHost host = new AppHost();
        ProfileEdit form = guestForm(host);
        Button save = form.findViewById(R.id.btn_save);
        ((EditText) form.findViewById(R.id.edittext_age)).setText("30");
        host.tap("Save");
        // Gender is checked first, and its error is set on the female button.
        assertEquals("select your gender", ((TextView) form.findViewById(R.id.female)).getError().toString());
        host.tap("Male");
        host.tap("Save");
        assertEquals("Accept privacy policy", ((TextView) form.findViewById(R.id.accept_rules)).getError().toString());
        // The label is still Save, so no request went out.
        assertEquals("Save", save.getText().toString());
        // the form is complete but for the name: the server refuses it
        host.tap("Accept Privacy Policy");
        host.tap("Save");
        // Loading shows while the request is pending.
        assertEquals("Loading", save.getText().toString());
        host.runUntil(() -> host.shown("enter your name") != null);
        assertTrue(save.isEnabled());
        // After the refusal the button is enabled again, its label changes, and the form stays on
        // top.
        assertEquals("submit", save.getText().toString());
        assertEquals(form, host.top());
    }
}
