/*
 * Taps each row of the profile tab in turn and checks where it leads: the intents handed out for
 * the two policy pages and for sharing, the support chat opened with username_target set, and Exit
 * closing MainActivity. last reads the newest intent handed outside the app.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.xd.chat.ui.chat.chat;

@RunWith(RobolectricTestRunner.class)
public class ProfileRowsTest {
    @ClassRule
    public static StubServer server = new StubServer();

    @Test
    public void profileRowsOpenTheirPages() {
        AppHost host = new AppHost();
        host.startAs("alice");
        host.tap("profile");
        host.tap("Privacy policy");
        assertEquals("http://localhost:3000/privacy", last(host).getDataString());
        host.tap("Rules");
        assertEquals("https://localhost:3443/privacy", last(host).getDataString());
        host.tap("Share app");
        // The share row hands out a chooser, and the send intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = last(host).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.dostkadeh.chat"));
        host.tap("Contact support");
        host.runUntil(() -> host.find(chat.class) != null);
        assertEquals("support", host.find(chat.class).getIntent().getStringExtra("username_target"));
        // The chat is finished and one step is run so that the profile tab is on top again before
        // Exit is tapped.
        host.find(chat.class).finish();
        host.step();
        host.tap("Exit");
        assertNull(host.find(MainActivity.class));
    }

    private static Intent last(AppHost host) {
        // Throws IndexOutOfBoundsException if nothing has been handed out yet.
        return host.outside.get(host.outside.size() - 1);
    }
}
