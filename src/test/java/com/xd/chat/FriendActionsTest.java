/*
 * Robolectric tests of the actions in a chat's menu: clearing the chat, viewing a profile with its
 * like button and copyable username, reporting, blocking and removing a friend. Each test opens a
 * chat through ChatTest.openChat, picks a menu item, and answers the SweetAlert question with
 * confirm. It then checks both the screen and what the stub server wrote to its data file, read
 * back by held(). Peers stand in for the other user where the server's replies to that user
 * matter.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.xd.chat.ui.chat.chat;

@RunWith(RobolectricTestRunner.class)
public class FriendActionsTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /** Waits for the SweetAlert question with that title and presses its confirm button. */
    private static void confirm(AppHost host, String title) {
        host.runUntil(() -> host.shown(title) != null);
        // The question is taken as the latest dialog shown, so no other dialog may open between
        // the wait and the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // The step after the click lets what the click triggers start before the caller's next
        // check.
        host.step();
    }

    /** What the server holds now. */
    private static JSONObject held() {
        try {
            // The whole data file is read again on each call, so every call sees the server's
            // latest write. Any read or parse failure fails the test as an AssertionError.
            return new JSONObject(new String(Files.readAllBytes(server.data.toPath())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int count(chat c) {
        RecyclerView list = c.findViewById(R.id.recyclerView_Messages);
        // -1 stands for no adapter yet, so a wait for count(c) > 0 or == 0 cannot pass before the
        // list is set up.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void clearChatEmptiesItForTheClearerOnly() throws Exception {
        AppHost host = new AppHost();
        try (Peer bob = ChatTest.peer("bob")) {
            chat c = ChatTest.openChat(host, "alice", "Bob");
            // The wait lets the history arrive, so the clear has messages to remove.
            host.runUntil(() -> count(c) > 0);
            shadowOf(c).clickMenuItem(R.id.action_clear);
            confirm(host, "delete all message");
            // Confirming the clear closes the chat screen.
            host.runUntil(c::isDestroyed);
            // The friend list's last-message preview disappears once the chat is cleared on this
            // device.
            host.runUntil(() -> host.shown("Fine, thanks") == null);
            host.tap("Bob");
            // Reopening the chat shows an empty list, so the clear holds after a reload.
            host.runUntil(() -> host.find(chat.class) != null && count(host.find(chat.class)) == 0);
            // bob asks the server for his chat list with alice. The last message there is still
            // "Fine, thanks", so only alice's side was cleared.
            bob.emit("ChatList_", "username_target", "alice");
            host.runUntil(() -> ChatTest.lastChat(bob, "alice") != null);
            assertEquals("Fine, thanks", ChatTest.lastChat(bob, "alice").getString("message"));
        }
    }

    @Test
    public void viewProfileShowsTheSliderLikesAndCopiesTheUsername() throws Exception {
        AppHost host = new AppHost();
        chat c = ChatTest.openChat(host, "dave", "Carol");
        shadowOf(c).clickMenuItem(R.id.action_view_profile);
        // "Painter" belongs to Carol's profile; its appearance means the slider dialog has loaded.
        host.runUntil(() -> host.shown("Painter") != null);
        Dialog slider = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(slider.getWindow().getDecorView()).containsAll(Arrays.asList("Carol", "carol", "28", "female", "Paris")));
        TextView likes = slider.findViewById(R.id.TXT_like);
        // dave has not liked carol yet.
        assertEquals("0", likes.getText().toString());

        // The like icon raises the count at once, before the server confirms. The wait below then
        // finds carol in dave's likes array held by the server.
        slider.findViewById(R.id.IMG_like_dislike).performClick();
        assertEquals("1", likes.getText().toString());
        host.runUntil(() -> held().optJSONObject("likes").optJSONArray("dave").toString().contains("carol"));
        // The animation view takes the second tap and undoes the like, first on screen and then on
        // the server.
        slider.findViewById(R.id.LottieAnimationView_like_dislike).performClick();
        assertEquals("0", likes.getText().toString());
        host.runUntil(() -> !held().optJSONObject("likes").optJSONArray("dave").toString().contains("carol"));

        // Tapping the username in the slider copies it to the clipboard and shows a toast.
        host.tap("carol");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("carol", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("username copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportIsStoredByTheServer() throws Exception {
        AppHost host = new AppHost();
        chat c = ChatTest.openChat(host, "dave", "Carol");
        shadowOf(c).clickMenuItem(R.id.action_report_user);
        confirm(host, "Send a violation report?");
        // The toast follows the server's reply, so the report is stored before it is read back.
        host.runUntil(() -> "report sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = held().getJSONArray("reports").getJSONObject(0);
        assertEquals("dave", report.getString("username"));
        assertEquals("carol", report.getString("username_target"));
    }

    @Test
    public void aBlockedUsersMessagesAreRefusedUntilUnblocked() throws Exception {
        AppHost host = new AppHost();
        try (Peer carol = ChatTest.peer("carol")) {
            chat c = ChatTest.openChat(host, "dave", "Carol");
            shadowOf(c).clickMenuItem(R.id.action_block_user);
            // The same menu item blocks and, on a second use, unblocks; the question's title tells
            // which.
            confirm(host, "user blocked");
            host.runUntil(() -> "user blocked".equals(ShadowToast.getTextOfLatestToast()));
            // While dave blocks her, the server answers carol's message with a SendMessage event
            // whose body is the refusal text, which the wait below looks for.
            carol.emit("SendMessage_", "username_sender", "carol", "username_receiver", "dave", "message", "let me in");
            host.runUntil(() -> carol.got("SendMessage", j -> j.optString("body").equals("this user blocked you")) != null);

            shadowOf(c).clickMenuItem(R.id.action_block_user);
            confirm(host, "user unblocked");
            host.runUntil(() -> "user unblocked".equals(ShadowToast.getTextOfLatestToast()));
            // After unblocking, a new message reaches dave's open chat.
            carol.emit("SendMessage_", "username_sender", "carol", "username_receiver", "dave", "message", "thanks");
            host.runUntil(() -> "thanks".equals(ChatTest.newest(c)));
            // The refused message was never delivered, so it is absent from the list even after
            // later messages arrive.
            assertFalse(AppHost.texts(c.findViewById(R.id.recyclerView_Messages)).contains("let me in"));
        }
    }

    @Test
    public void removeFriendEndsTheFriendship() throws Exception {
        AppHost host = new AppHost();
        chat c = ChatTest.openChat(host, "alice", "Support");
        shadowOf(c).clickMenuItem(R.id.action_remove_friend);
        // Confirming removes the friendship and closes the chat, so the next wait is for that
        // screen to be destroyed.
        confirm(host, "Remove from friends list?");
        host.runUntil(c::isDestroyed);
        MainActivity main = host.find(MainActivity.class);
        // Support's row must leave the friend list on MainActivity.
        host.runUntil(() -> !AppHost.texts(main.findViewById(R.id.recyclerView)).contains("Support"));
        // The server's friends array must no longer hold the pair ["alice","support"].
        assertFalse(held().getJSONArray("friends").toString().contains("[\"alice\",\"support\"]"));
    }
}
