/*
 * Robolectric tests of how the app is entered and left: a browser link that lands on
 * IntentFromBrowser, the permission screen between it and MainActivity, and the double back press
 * that closes MainActivity. All tests share one stub server held as a class rule. Each test builds
 * its own AppHost to drive and inspect the activities.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.xd.chat.ui.IntentFromBrowser;
import com.xd.chat.ui.permission;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * As a class rule, JUnit applies the server once around all tests of this class rather than
     * around each test.
     */
    @ClassRule
    public static StubServer server = new StubServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /** alice, a returning user, follows a link to the app's site in her browser. */
    private AppHost followLink() {
        // These preferences make alice a returning user who has passed the first-open flow, with
        // English chosen. commit() writes them synchronously, so they are in place before the
        // activity reads them.
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("first_open_passed", true)
                .putString("lang", "en").putString("my_username", "alice").commit();
        AppHost host = new AppHost();
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not from an activity.
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:3443/open")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        // The link must first land on IntentFromBrowser; the callers then check where it forwards.
        assertEquals(IntentFromBrowser.class, host.activities.get(0).get().getClass());
        return host;
    }

    @Test
    public void browserLinkOpensMainActivityWithPermissions() {
        // Both permissions are granted ahead of time, so the permission screen has nothing to ask
        // and passes on to MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        AppHost host = followLink();
        // Waiting for "Bob" as well as for MainActivity means the friend list has loaded from the
        // server, not only that the screen exists.
        host.runUntil(() -> host.find(MainActivity.class) != null && host.shown("Bob") != null);
        // The second activity started is the permission screen, even when it has nothing left to
        // ask.
        assertEquals(permission.class, host.activities.get(1).get().getClass());
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void browserLinkStaysOnPermissionUntilTheyAreGranted() {
        // Only one of the two permissions is granted, so READ_PHONE_STATE is still missing and the
        // permission screen must stay.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHost host = followLink();
        // 500 ms of running gives any forward to MainActivity time to happen; none may.
        host.runFor(500);
        assertEquals(permission.class, host.top().getClass());
        assertNull(host.find(MainActivity.class));
        host.answerPermissions(true);
        host.runUntil(() -> host.find(MainActivity.class) != null);
    }

    @Test
    public void backPressedTwiceExits() {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("alice");
        // The first press shows a warning toast.
        main.onBackPressed();
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        // a second press after 2 s is a first press again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        host.step();
        assertNotNull(host.find(MainActivity.class));
        // This press comes right after the one before, well inside 2 s, so it finishes
        // MainActivity.
        main.onBackPressed();
        host.step();
        assertNull(host.find(MainActivity.class));
    }
}
