/*
 * Runs the app end to end under AppHost against the StubServer, with a Peer as a second socket
 * client playing the other user. Each test signs in as one user, opens a chat from the friends
 * list by tapping its row, and then checks both the chat screen and the events the peer receives:
 * the stored history, a sent text, typing notices, an uploaded picture, and the preset greeting
 * followed by the licence wall. The app side advances through the host's looper steps, while the
 * peer side is polled on the test thread.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.xd.chat.ui.chat.chat;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * A ClassRule, so one StubServer is set up before the first test of the class and torn down
     * after the last, and every test talks to the same server.
     */
    @ClassRule
    public static StubServer server = new StubServer();

    /** The app's socket outlives a test: a fresh connection keeps the next user's events apart. */
    /** Starts the app as user and opens the chat of the row that shows that name, as a tap would. */
    static chat openChat(AppHost host, String user, String row) {
        // startAs returns only once MainActivity has written data.json, so the friends list is
        // ready to be waited on next.
        host.startAs(user);
        host.runUntil(() -> host.shown(row) != null);
        // tap climbs from the text to the nearest clickable ancestor, which is the row itself.
        host.tap(row);
        // The chat counts as open only once its profile name is filled, meaning the chat's data
        // has arrived; waiting for the activity alone would race that reply.
        host.runUntil(() -> host.find(chat.class) != null && SignUpTest.text(host.find(chat.class), R.id.profile_name).length() > 0);
        return host.find(chat.class);
    }

    /** The message row at that adapter position (0 is the newest), or null when it is not on screen. */
    static View row(chat c, int position) {
        // findViewByPosition gives null for any position the layout manager has not laid out, so a
        // row scrolled off screen reads as null.
        return ((RecyclerView) c.findViewById(R.id.recyclerView_Messages)).getLayoutManager().findViewByPosition(position);
    }

    static String newest(chat c) {
        View row = row(c, 0);
        return row == null ? null : ((TextView) row.findViewById(R.id.TXT_message)).getText().toString();
    }

    static void send(AppHost host, chat c, String message) {
        ((TextView) c.findViewById(R.id.edt_message)).setText(message);
        c.findViewById(R.id.btn_send).performClick();
        host.step();
    }

    static Peer peer(String username) throws Exception {
        Peer peer = new Peer(username);
        peer.emit("initialize_");
        // Any initialize event counts; waiting for it ensures the server knows this peer before
        // the test relies on its events.
        until(() -> peer.got("initialize", j -> true) != null);
        return peer;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 40 ms for up to 20 s without stepping the looper, so it suits only
        // conditions met on the peer's own socket thread.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(40)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
        }
    }

    /** The first chats entry of the newest ChatList that peer received about target. */
    static JSONObject lastChat(Peer peer, String target) {
        JSONObject list = null;
        // received is filled from the socket's thread, hence the lock; the loop keeps overwriting
        // list, so the last matching ChatList wins.
        synchronized (peer.received) {
            for (Object[] e : peer.received) {
                if ("ChatList".equals(e[0]) && ((JSONObject) e[1]).optString("username_target").equals(target)) list = (JSONObject) e[1];
            }
        }
        return list == null ? null : list.optJSONArray("chats").optJSONObject(0);
    }

    @Test
    public void openingAChatFromTheFriendsListShowsItsHistory() {
        AppHost host = new AppHost();
        chat c = openChat(host, "alice", "Bob");
        host.runUntil(() -> newest(c) != null);
        assertEquals("Bob", SignUpTest.text(c, R.id.profile_name));
        assertEquals("Fine, thanks", newest(c));
        // Position 2 is two messages older than the newest.
        assertEquals("Hi Alice", ((TextView) row(c, 2).findViewById(R.id.TXT_message)).getText().toString());
    }

    @Test
    public void sendingATextUpdatesBothChatsAndFriendsLists() throws Exception {
        AppHost host = new AppHost();
        try (Peer bob = peer("bob")) {
            chat c = openChat(host, "alice", "Bob");
            // Twelve messages make the list longer than the screen, so it can be scrolled away
            // from the newest.
            for (int i = 1; i <= 12; i++) bob.emit("SendMessage_", "username_sender", "bob", "username_receiver", "alice", "message", "news " + i);
            host.runUntil(() -> "news 12".equals(newest(c)));
            // the person scrolls up to the oldest message; typing brings the newest back into view
            RecyclerView list = c.findViewById(R.id.recyclerView_Messages);
            // The last adapter position holds the oldest message.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            host.step();
            assertNull(row(c, 0));
            ((TextView) c.findViewById(R.id.edt_message)).setText("Lunch today?");
            // Typing alone, before any send, must scroll row 0 back into view.
            host.step();
            assertNotNull(row(c, 0));

            c.findViewById(R.id.btn_send).performClick();
            host.runUntil(() -> "Lunch today?".equals(newest(c)));
            assertEquals("", SignUpTest.text(c, R.id.edt_message));
            // The friends list reaches bob asynchronously after the send, so the test waits for it
            // rather than asserting at once.
            host.runUntil(() -> bob.got("friends_list", j -> j.toString().contains("\"last_message\":\"Lunch today?\"")) != null);
            // Besides the text itself, bob gets a SendMessage event with body "new message" from
            // alice.
            assertTrue(bob.got("SendMessage", j -> j.optString("body").equals("new message") && j.optString("username_sender").equals("alice")) != null);
            assertEquals("Lunch today?", lastChat(bob, "alice").getString("message"));

            // Back from the chat must land on MainActivity, whose list then shows the new last
            // message.
            c.findViewById(R.id.imgBack).performClick();
            host.step();
            assertTrue(host.top() instanceof MainActivity);
            host.runUntil(() -> host.shown("Lunch today?") != null);
        }
    }

    @Test
    public void thePeersTypingShowsAndIsNotStored() throws Exception {
        AppHost host = new AppHost();
        try (Peer bob = peer("bob")) {
            chat c = openChat(host, "alice", "Bob");
            // The text "is_typing" is a typing signal, not a message to store.
            bob.emit("SendMessage_", "username_sender", "bob", "username_receiver", "alice", "message", "is_typing");
            host.runUntil(() -> SignUpTest.text(c, R.id.typing_status).equals("is typing"));
            // alice's own draft is told to bob every 5 s
            ((TextView) c.findViewById(R.id.edt_message)).setText("Wait");
            host.runUntil(() -> bob.got("SendMessage", j -> j.optString("body").equals("is_typing:alice")) != null);
            // The stored history still ends with "Fine, thanks", so neither side's typing signal
            // was saved as a message.
            bob.emit("ChatList_", "username_target", "alice");
            host.runUntil(() -> lastChat(bob, "alice") != null);
            assertEquals("Fine, thanks", lastChat(bob, "alice").getString("message"));
            assertEquals("Fine, thanks", newest(c));
        }
    }

    @Test
    public void aPictureIsUploadedAndSentAsItsUrl() throws Exception {
        AppHost host = new AppHost();
        try (Peer bob = peer("bob")) {
            chat c = openChat(host, "alice", "Bob");
            // The picker belongs to another app, so the host records its intent in outside instead
            // of running it.
            c.findViewById(R.id.btn_media).performClick();
            host.step();
            Intent pick = host.outside.get(host.outside.size() - 1);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            // the gallery answers with a content uri of a JPEG
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            Uri uri = Uri.parse("content://media/external/images/media/7");
            // The supplier gives a fresh stream on each open of the uri.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
            shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            // A picture row shows its image view and hides its text view.
            host.runUntil(() -> row(c, 0) != null && row(c, 0).findViewById(R.id.IMG_message).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, row(c, 0).findViewById(R.id.TXT_message).getVisibility());

            host.runUntil(() -> lastChat(bob, "alice") != null);
            JSONObject sent = lastChat(bob, "alice");
            assertEquals("photo", sent.getString("type"));
            String url = sent.getString("message");
            assertTrue(url, url.startsWith("https://") && url.endsWith(".jpg"));
            // The served bytes equal the picked JPEG, so the upload stored the file unchanged.
            try (InputStream served = new URL(url).openStream()) {
                assertTrue(java.util.Arrays.equals(jpeg.toByteArray(), served.readAllBytes()));
            }
        }
    }

    @Test
    public void thePresetMessageIsOfferedWithoutLicenceOrMessagesThenALicenceIsNeeded() {
        AppHost host = new AppHost();
        chat c = openChat(host, "erin", "Carol");
        // The button appears only after the chat data arrives.
        host.runUntil(() -> c.findViewById(R.id.btn_pm_default).getVisibility() == View.VISIBLE);
        host.tap("Send a greeting");
        host.tap("How are you?");
        host.tap("Send");
        host.runUntil(() -> "How are you?".equals(newest(c)));
        // After the first message the greeting is no longer offered.
        assertEquals(View.GONE, c.findViewById(R.id.btn_pm_default).getVisibility());
        // carol has not answered: a further message is refused and the plan list shows
        send(host, c, "Hello?");
        host.runUntil(() -> host.shown("Please Purchase A Licence") != null);
        // The refused message is never added to the list.
        assertEquals("How are you?", newest(c));
    }
}
