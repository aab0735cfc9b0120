package com.xd.chat;

import static org.junit.Assert.assertTrue;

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

}
