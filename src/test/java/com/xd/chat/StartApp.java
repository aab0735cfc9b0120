package com.xd.chat;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from Splash under Robolectric against the stub server and prints each screen and
 * dialog that it reaches, with the texts it shows. -Dtaps=A,B taps those texts in turn, as a person
 * would, once each shows; -Dseconds=N is how long the app runs after the last tap (15).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @ClassRule
    public static StubServer server = new StubServer();

    @Test
    public void start() {
        AppHost host = new AppHost();
        host.print = true;
        host.start(Splash.class, null);
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            host.runUntil(() -> host.shown(tap) != null);
            System.out.println("-> tap " + tap);
            host.tap(tap);
        }
        host.runFor(Long.getLong("seconds", 15) * 1000);
    }
}
