/*
 * Robolectric tests of push notifications. They cover a Firebase data message turned into a
 * notification that opens MainActivity, the profile switch that turns notifications off and on,
 * and how many times the app asks for the notification permission. push builds MyFirebaseMessaging
 * directly and calls onMessageReceived. shown reads the notifications posted so far from
 * Robolectric's notification manager.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @ClassRule
    public static StubServer server = new StubServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Firebase hands the service a data message, as its messaging service does on a push. */
    private static void push(String title, String body) {
        // Each push uses a new service instance, created through its lifecycle so that onCreate
        // has run.
        Robolectric.buildService(MyFirebaseMessaging.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("title", title).addData("body", body).build());
    }

    private List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aDataMessageShowsItsTitleAndBody() {
        push("Bob", "Fine, thanks");
        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fine, thanks", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the intent inside the PendingIntent, so a tap on the notification
        // starts MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theProfileSwitchTurnsNotificationsOffAndOn() {
        AppHost host = new AppHost();
        host.startAs("alice");
        host.tap("profile");
        Switch toggle = host.find(MainActivity.class).findViewById(R.id.switch_notification);
        assertTrue(toggle.isChecked());
        // Tapping the label flips the switch and stores the choice under receive_notification in
        // MyPref.
        host.tap("Receive notifications");
        assertFalse(app.getSharedPreferences("MyPref", 0).getBoolean("receive_notification", true));
        assertTrue(host.shown("receive notification disabled") != null);
        push("Bob", "Are you there?");
        // With the preference off, a push posts nothing.
        assertTrue(shown().isEmpty());
        // the switch takes a new turn only after 2 s
        assertFalse(toggle.isEnabled());
        host.runUntil(toggle::isEnabled);
        host.tap("Receive notifications");
        assertTrue(app.getSharedPreferences("MyPref", 0).getBoolean("receive_notification", false));
        // With the preference back on, the same push shows one notification.
        push("Bob", "Are you there?");
        assertEquals(1, shown().size());
    }

    @Test
    public void thePermissionIsAskedOnResumeUntilRefusedTwice() {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("alice");
        // The loop runs three rounds. After 0, 1 and 2 refusals the total number of asks is 1, 2
        // and 2, so no ask follows the second refusal.
        for (int refusals = 0; refusals < 3; refusals++) {
            assertEquals("asks after " + refusals + " refusals", Math.min(refusals + 1, 2), asked(host));
            if (refusals < 2) {
                host.answerPermissions(false);
                // Each refusal raises deny_POST_NOTIFICATIONS in MyPref by one.
                assertEquals(refusals + 1, app.getSharedPreferences("MyPref", 0).getInt("deny_POST_NOTIFICATIONS", 0));
            }
            // the system's dialog closes: the screen resumes
            host.activities.stream().filter(c -> c.get() == main).findFirst().get().pause().resume();
            host.step();
        }
    }

    /** How many times the app asked for the notification permission. */
    private static long asked(AppHost host) {
        // Only requests in host.outside that name POST_NOTIFICATIONS are counted; requests for
        // other permissions are left out.
        return host.outside.stream().filter(i -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())
                && List.of(i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains(Manifest.permission.POST_NOTIFICATIONS)).count();
    }
}
