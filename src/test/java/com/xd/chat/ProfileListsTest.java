/*
 * Drives MainActivity through the like list, the block list and the call-access switch, with Peer
 * socket clients acting as other users on the stub server. dialogTexts reads the texts of the
 * newest dialog, or an empty set when none is showing, so a poll on it stays false until the list
 * dialog opens.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;

import java.util.Set;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.xd.chat.ui.friends.BlockListActivity;

/** The like list, the block list and the access-call switch, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListsTest {
    @ClassRule
    public static StubServer server = new StubServer();

    private static Set<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty immutable set, rather than null, lets callers use contains without a null
        // check.
        return d != null && d.isShowing() ? AppHost.texts(d.getWindow().getDecorView()) : Set.of();
    }

    @Test
    public void likeListShowsWhoLikedMe() {
        AppHost host = new AppHost();
        host.startAs("alice");
        host.tap("Likes");
        // Waits for one name first and then checks the rest, since the list fills only after the
        // server answers.
        host.runUntil(() -> dialogTexts().contains("Bob"));
        assertTrue(dialogTexts().containsAll(Set.of("Likes", "Dave")));
        assertFalse(dialogTexts().contains("Carol"));
    }

    @Test
    public void aLikeCountsUntilItIsTakenBack() throws Exception {
        AppHost host = new AppHost();
        host.startAs("erin");
        host.tap("Likes");
        host.runUntil(() -> host.shown("You have not likes") != null);
        try (Peer carol = new Peer("carol")) {
            carol.emit("LikeDisLike_", "username_target", "erin");
            carol.emit("LikeDisLike_", "username_target", "carol"); // oneself: not counted
            // The initialize_ round trip makes sure the server has handled both emits before the
            // app asks again.
            LicenceTest.ask(carol, "initialize_");
            host.tap("Likes");
            host.runUntil(() -> dialogTexts().contains("Carol"));
            // Comparing the whole set shows that the self-like added no row.
            assertEquals(Set.of("Likes", "Carol"), dialogTexts());
            // The like count in the liker's own details stays 0.
            assertEquals(0, LicenceTest.ask(carol, "initialize_").getJSONObject("user_details").getInt("like"));
            // A second like for the same target takes the first one back.
            carol.emit("LikeDisLike_", "username_target", "erin");
            LicenceTest.ask(carol, "initialize_");
        }
        // The open dialog is cancelled so that the next tap reaches the Likes row.
        ShadowDialog.getLatestDialog().cancel();
        host.tap("Likes");
        host.runUntil(() -> host.shown("You have not likes") != null);
    }

    @Test
    public void blockListUnblocks() {
        AppHost host = new AppHost();
        host.startAs("carol");
        host.tap("profile");
        host.tap("Blocked users");
        host.runUntil(() -> host.top() instanceof BlockListActivity && host.shown("click to unblock") != null);
        assertNotNull(host.shown("Bob"));
        host.tap("Bob");
        host.tap("yes");
        host.runUntil(() -> host.shown("Block list is empty") != null);
        // The toast is checked once the list is empty, and the activity must still be open
        // afterwards.
        assertEquals("user unblocked", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof BlockListActivity);
    }

    @Test
    public void accessCallSwitchTogglesOnTheServer() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("dave");
        host.tap("profile");
        Switch calls = main.findViewById(R.id.switch_call);
        // This user starts with calls allowed.
        assertTrue(calls.isChecked());
        host.tap("Accept calls");
        host.runUntil(() -> host.shown("calls disabled") != null);
        try (Peer alice = new Peer("alice")) {
            // The call attempt from another user comes back with a body naming the refusal instead
            // of creating a call.
            JSONObject call = LicenceTest.ask(alice, "call_", "action", "create_call", "call_type", "video_call", "username_target", "dave");
            assertEquals("user does not accept calls", call.getString("body"));
            // The second tap waits until the switch is enabled again.
            host.runUntil(calls::isEnabled);
            host.tap("Accept calls");
            host.runUntil(() -> host.shown("calls enabled") != null);
            assertTrue(calls.isChecked());
        }
        try (Peer dave = new Peer("dave")) {
            // A fresh Peer for the switched user, opened after the first Peer is closed, reads
            // AccessCall back from the server.
            assertTrue(LicenceTest.ask(dave, "initialize_").getJSONObject("user_details").getBoolean("AccessCall"));
        }
    }
}
