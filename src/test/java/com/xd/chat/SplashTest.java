package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.xd.chat.ui.LoginOrSignUp;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @ClassRule
    public static StubServer server = new StubServer();

    @Test
    public void firstRunPicksLanguageThenOpensMainActivity() {
        AppHost host = new AppHost();
        host.start(Splash.class, null);
        host.runUntil(() -> host.shown("English") != null);
        host.tap("English");
        // a new user: MainActivity asks the server, which knows no such account, and LoginOrSignUp opens
        host.runUntil(() -> host.find(LoginOrSignUp.class) != null);
        assertTrue(host.activities.stream().anyMatch(c -> c.get() instanceof MainActivity));
    }

    @Test
    public void withoutNetworkTheErrorDialogShowsAndConfirmingClosesTheApp() {
        AppHost host = new AppHost();
        host.network(false);
        host.start(Splash.class, null);
        // no language data yet on a first run: the dialog shows its keys
        assertNotNull(host.shown("internet error body"));
        // nothing goes on: no Play check, no 3 s timer
        host.runFor(3500);
        host.tap("submit");
        assertNull(host.top());
        assertEquals(1, host.activities.size());
    }

    @Test
    public void pickingDeutschRestartsTheSplashInGermanAndTheNextScreensFollow() {
        AppHost host = new AppHost();
        Splash first = host.start(Splash.class, null);
        host.runUntil(() -> host.shown("Deutsch") != null);
        host.tap("Deutsch");
        // a later run: no language list, straight on to MainActivity (here LoginOrSignUp, for a new user)
        host.runUntil(() -> host.find(LoginOrSignUp.class) != null);
        Splash second = (Splash) host.activities.get(1).get();
        assertNotSame(first, second);
        assertTrue(AppHost.texts(second.getWindow().getDecorView()).contains("Wird geladen"));
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).containsAll(List.of("Willkommen", "Mit Google anmelden", "Als Gast fortfahren")));
        // the failed Play check went on to the language data, and the 3 s timer did not go again
        assertEquals(1, host.activities.stream().filter(c -> c.get() instanceof MainActivity).count());
    }
}
