package com.xd.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashNoServerTest {
    /** Started for its lock (no other test run starts a server meanwhile) and its trusted key, then stopped. */
    @ClassRule
    public static StubServer server = new StubServer();

    @Test
    public void aFailedLanguageDownloadStillOpensMainActivity() {
        // the chat server is down: the stub server is the only process this JVM started
        ProcessHandle.current().children().forEach(p -> {
            p.destroy();
            p.onExit().join();
        });
        AppHost host = new AppHost();
        host.start(Splash.class, null);
        host.runUntil(() -> host.find(MainActivity.class) != null);
        assertNull(host.shown("English"));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).getBoolean("first_open_passed", false));
    }
}
