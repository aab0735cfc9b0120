/*
 * Robolectric tests of the new-chat tab: suggested users and group rows, opening a group or a
 * channel, searching by username or by gender, age and location, the random chat, and cancelling a
 * search. Each test starts alice's app with openTab, which sets the host and main fields that the
 * helpers use. Searches pass through SearchingActivity, which posts a delayed move to
 * SearchedActivity on its handler.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.xd.chat.ui.chat.chat;
import com.xd.chat.ui.newchat.SearchedActivity;
import com.xd.chat.ui.newchat.SearchingActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewChatTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /**
     * openTab sets this field, so each test must call it before any other helper.
     */
    private AppHost host;
    private MainActivity main;

    /** Alice's app, on the new-chat tab. */
    private View openTab() {
        host = new AppHost();
        main = host.startAs("alice");
        host.tap("new chat");
        // The fragment's view is the tab itself, so its fields and texts can be read directly.
        return main.NewChatFragment.getView();
    }

    private void type(View tab, int field, String text) {
        ((EditText) tab.findViewById(field)).setText(text);
    }

    /** Taps the button, then runs until the results screen shows. */
    private SearchedActivity search(String button) {
        host.tap(button);
        // The tap must open the searching screen at once; only the results screen comes later.
        assertTrue(host.top() instanceof SearchingActivity);
        host.runUntil(() -> host.find(SearchedActivity.class) != null);
        return host.find(SearchedActivity.class);
    }

    private static int results(SearchedActivity searched) {
        RecyclerView list = searched.findViewById(R.id.recyclerView);
        // A list with no adapter counts as zero results here, unlike the -1 in FriendActionsTest.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void tabShowsSuggestedUsersAndGroupRows() {
        View tab = openTab();
        // Erin is the last of the suggestions, so the wait ensures all their rows are drawn.
        host.runUntil(() -> AppHost.texts(tab).contains("Erin"));
        Set<String> texts = AppHost.texts(tab);
        assertTrue(texts.containsAll(List.of("General", "Carol", "Dave", "Erin")));
        // her friends are not suggested, and the channel is no group row
        assertFalse(texts.contains("Bob") || texts.contains("Support") || texts.contains("News"));
    }

    @Test
    public void groupRowOpensGroupChatWithoutCallsAndChannelBlocksInput() {
        openTab();
        host.runUntil(() -> host.shown("General") != null);
        host.tap("General");
        host.runUntil(() -> host.shown("Hi Alice") != null);
        chat group = host.find(chat.class);
        // username_target holds the group's id in lower case, not its shown name.
        assertEquals("general", group.username_target);
        // Group chats hide both call buttons.
        assertEquals(View.GONE, group.findViewById(R.id.go_call).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.go_videocall).getVisibility());
        // Members may write in a group, so the admin-only notice is absent.
        assertNull(host.shown("Only admins can send messages here"));

        // Back returns to MainActivity, where the friends tab lists the News channel.
        group.onBackPressed();
        host.step();
        host.tap("friends");
        host.tap("News");
        // The channel's message is the sign that its history has loaded.
        host.runUntil(() -> host.shown("Voice and video calls are here") != null);
        assertEquals("news", host.find(chat.class).username_target);
        // A channel shows the admin-only notice and, like the group, no call button.
        assertTrue(host.shown("Only admins can send messages here") != null);
        assertEquals(View.GONE, host.find(chat.class).findViewById(R.id.go_call).getVisibility());
    }

    @Test
    public void searchByUsernameFindsThatUserAndOpensTheChat() {
        type(openTab(), R.id.edt_username, "carol");
        SearchedActivity searched = search("Find");
        host.runUntil(() -> host.shown("Carol") != null);
        // Exactly one user matches the username "carol".
        assertEquals(1, results(searched));
        host.tap("Carol");
        assertEquals("carol", host.find(chat.class).username_target);
    }

    @Test
    public void searchByGenderAgeAndLocationReturnsOnlyMatches() {
        View tab = openTab();
        // Gender is picked by tapping the "Female" option. Together with ages 20 to 30 and
        // location "par", it leaves Carol as the only match.
        host.tap("Female");
        type(tab, R.id.edt_age_min, "20");
        type(tab, R.id.edt_age_max, "30");
        type(tab, R.id.edt_location, "par");
        SearchedActivity searched = search("Search");
        host.runUntil(() -> host.shown("Carol") != null);
        assertEquals(1, results(searched));

        searched.onBackPressed();
        host.step();
        type(tab, R.id.edt_location, "Tokyo");
        searched = search("Search");
        // "Tokyo" matches no one, so the list is empty and the not-found layout shows.
        assertEquals(0, results(searched));
        assertEquals(View.VISIBLE, searched.findViewById(R.id.layout_not_found).getVisibility());
        assertTrue(host.shown("Nothing found") != null);
    }

    @Test
    public void randomChatOpensChatWithOneOfTheResults() throws Exception {
        openTab();
        host.tap("Random chat");
        host.runUntil(() -> host.find(chat.class) != null);
        // The random search saves its results in data_searched.json, and the chat partner must be
        // one of them.
        JSONArray found = new JSONObject(main.readFromFile("data_searched.json")).getJSONArray("friends_list");
        Set<String> usernames = new HashSet<>();
        for (int i = 0; i < found.length(); i++) usernames.add(found.getJSONObject(i).getString("username"));
        // The five users other than alice come back, friends included.
        assertEquals(Set.of("bob", "carol", "dave", "erin", "support"), usernames);
        assertTrue(usernames.contains(host.find(chat.class).username_target));
        // the results screen is closed: back from the chat leads to the tab
        assertNull(host.find(SearchedActivity.class));
    }

    @Test
    public void cancelStopsThePendingMoveToTheResults() {
        type(openTab(), R.id.edt_username, "carol");
        host.tap("Find");
        // the reply comes on the socket's thread: wait until it has posted the delayed move
        Handler pending = ReflectionHelpers.getField(host.find(SearchingActivity.class), "handler");
        // The wait is for a message with what 0 on that handler. The cancel must come after it is
        // posted, or there would be nothing for it to stop.
        host.runUntil(() -> pending.hasMessages(0));
        host.tap("Cancel");
        // 3 s of idle time runs any delayed move that was left; none may fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.step();
        assertNull(host.find(SearchedActivity.class));
        // The app must be back on alice's main screen, not on the results.
        assertSame(main, host.top());
    }
}
