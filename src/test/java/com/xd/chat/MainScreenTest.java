/*
 * Robolectric tests of the main screen. They cover the friend list, suggestions, group rows and
 * profile tab filled from the server, pull to refresh asking the server again, and data.json being
 * replayed into the profile on resume. Peers change a user's state on the server, so the tests can
 * see when the screen picks the change up.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.xd.chat.ui.friends.BlockListActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @ClassRule
    public static StubServer server = new StubServer();

    @Test
    public void showsFriendsSuggestionsGroupsAndProfile() {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("alice");
        // "Fine, thanks" is a last-message preview in the friend list; seeing it means the list is
        // filled.
        host.runUntil(() -> AppHost.texts(main.findViewById(R.id.recyclerView)).contains("Fine, thanks"));
        Set<String> friends = AppHost.texts(main.findViewById(R.id.recyclerView));
        assertTrue(friends.containsAll(Arrays.asList("Bob", "Support", "Welcome! Ask us anything.", "News")));
        // the suggested users have a row of their own, and the group goes to the new-chat tab's group rows
        assertFalse(friends.contains("Carol") || friends.contains("General"));
        // texts returns a set, so equality checks the exact names with no extras.
        assertEquals(Set.of("Carol", "Dave", "Erin"), AppHost.texts(main.findViewById(R.id.recyclerView_suggested)));
        assertEquals(Set.of("General"), AppHost.texts(main.findViewById(R.id.row_LinearLayout)));

        host.tap("profile");
        assertEquals("Alice", SignUpTest.text(main, R.id.txt_name));
        assertEquals("Age: 24", SignUpTest.text(main, R.id.txt_age));
        assertEquals("2", SignUpTest.text(main, R.id.TXT_like));
        // time left until the seeded expiry, 2060-01-01
        long left = 2840140800L - System.currentTimeMillis() / 1000;
        // The check allows 120 s between the two clocks, since the screen computes its value when
        // it loads and the test computes its value later.
        assertTrue(Math.abs(Long.parseLong(SignUpTest.text(main, R.id.TXT_licence_time)) - left) < 120);
        // Both switches start on for alice.
        assertTrue(((Switch) main.findViewById(R.id.switch_notification)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.switch_call)).isChecked());
    }

    @Test
    public void pullToRefreshAsksTheServerAgain() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("dave");
        host.tap("profile");
        assertEquals("0", SignUpTest.text(main, R.id.TXT_like));
        try (Peer erin = new Peer("erin")) {
            // erin likes dave. The ask below waits for the server's answer to initialize_ and
            // confirms that the like is stored before the refresh.
            erin.emit("LikeDisLike_", "username_target", "dave");
            assertTrue(LicenceTest.ask(erin, "initialize_").getJSONArray("list_liked").toString().contains("dave"));
        }
        // the pull itself is a gesture: its result, the spinner and the refresh listener, is played here
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // setRefreshing(true) shows the spinner; the last assertion checks that finishing the
        // refresh turned it off.
        swipe.setRefreshing(true);
        // The listener sits in SwipeRefreshLayout's private field mListener, read by reflection
        // because the gesture is not played.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The new count can only come from asking the server again.
        host.runUntil(() -> "1".equals(SignUpTest.text(main, R.id.TXT_like)));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void dataJsonIsReplayedOnResume() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("support");
        host.tap("profile");
        // support has no likes yet.
        assertEquals("0", SignUpTest.text(main, R.id.TXT_like));
        try (Peer carol = new Peer("carol")) {
            carol.emit("LikeDisLike_", "username_target", "support");
            // her message pushes support's whole state (the new like count with it) into data.json
            carol.emit("SendMessage_", "username_sender", "carol", "username_receiver", "support", "message", "Hello support");
            // The wait holds until the app has written the pushed state into data.json.
            host.runUntil(() -> main.readFromFile("data.json").contains("Hello support"));
        }
        // Writing data.json does not change the screen; the new count shows only after a resume.
        assertEquals("0", SignUpTest.text(main, R.id.TXT_like));
        // Opening the block list and coming back pauses and resumes MainActivity, which replays
        // data.json into the profile.
        host.tap("Blocked users");
        host.runUntil(() -> host.top() instanceof BlockListActivity);
        host.top().onBackPressed();
        host.runUntil(() -> host.top() == main);
        assertEquals("1", SignUpTest.text(main, R.id.TXT_like));
    }
}
