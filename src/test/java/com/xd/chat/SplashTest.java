package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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

    /** Play's update service as a device with the Play Store has it, answering as the test sets. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowPlay {
        static AppUpdateManager play;

        @Implementation
        public static AppUpdateManager create(Context context) {
            return play;
        }
    }

    private final FakeAppUpdateManager play = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());

    private long mainActivities(AppHost host) {
        return host.activities.stream().filter(c -> c.get() instanceof MainActivity).count();
    }

    @Test
    @Config(shadows = ShadowPlay.class)
    public void playAnsweringAfterTheTimerStartsNothingAgain() {
        TaskCompletionSource<AppUpdateInfo> answer = new TaskCompletionSource<>();
        ShadowPlay.play = (AppUpdateManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppUpdateManager.class}, (proxy, method, args) -> answer.getTask());
        AppHost host = new AppHost();
        host.startAs("alice");
        answer.setResult(play.getAppUpdateInfo().getResult());
        host.runFor(1500);
        assertEquals(1, mainActivities(host));
    }

    @Test
    @Config(shadows = ShadowPlay.class)
    public void newerVersionThatPlayCannotOfferGoesOn() {
        play.setUpdateAvailable(202, AppUpdateType.IMMEDIATE);
        ShadowPlay.play = play;
        new AppHost().startAs("alice");
    }

    @Test
    @Config(shadows = ShadowPlay.class)
    public void acceptingTheFlexibleUpdateGoesOn() {
        play.setUpdateAvailable(202);
        ShadowPlay.play = play;
        AppHost host = new AppHost();
        Splash splash = host.start(Splash.class, null);
        host.runUntil(play::isConfirmationDialogVisible);
        play.userAcceptsUpdate();
        splash.onActivityResult(124, Activity.RESULT_OK, null);
        // a first run: the flow goes on to the language list
        host.runUntil(() -> host.shown("English") != null);
    }
}
