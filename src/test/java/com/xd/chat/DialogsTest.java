/*
 * Checks three MainActivity behaviours under AppHost and StubServer. The rate dialog is expected
 * on the fourth launch, sending four stars to the store page and answering three with thanks and
 * no further prompts. The update dialog is expected when the installed version code is set to 200.
 * When the ads level reaches "off", a loaded interstitial must stay unshown. Launches are repeated
 * by finishing MainActivity and starting again from Splash on the same host.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.willy.ratingbar.ScaleRatingBar;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /** Opens the app as alice, then closes it, n times. */
    private static void launches(AppHost host, int n) {
        for (int i = 0; i < n; i++) {
            host.startAs("alice");
            assertNull(host.shown("Rate"));
            // Finishing and then stepping destroys the activity, so the next startAs is a separate
            // launch.
            host.find(MainActivity.class).finish();
            host.step();
        }
    }

    static void installedVersion(int versionCode) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Changes the versionCode that PackageManager reports; it has to be set before the app
        // starts and reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    @Test
    public void rateDialogOnFourthLaunchOpensStoreForFourStars() {
        AppHost host = new AppHost();
        launches(host, 3);
        host.startAs("alice");
        host.runUntil(() -> host.shown("Rate") != null);
        Dialog rate = ShadowDialog.getLatestDialog();
        ((ScaleRatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        host.tap("Rate");
        assertEquals("market://details?id=com.dostkadeh.chat", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void rateUnderFourStarsThanksAndNeverAsksAgain() {
        AppHost host = new AppHost();
        launches(host, 3);
        host.startAs("alice");
        host.runUntil(() -> host.shown("Rate") != null);
        ((ScaleRatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(3);
        host.tap("Rate");
        assertEquals("thanks for review", ShadowToast.getTextOfLatestToast());
        assertTrue(host.outside.stream().noneMatch(i -> "market".equals(i.getScheme())));
        host.find(MainActivity.class).finish();
        // One more launch must bring no Rate dialog.
        launches(host, 1);
    }

    @Test
    public void updateDialogShowsForNewerServerVersion() throws Exception {
        installedVersion(200);
        AppHost host = new AppHost();
        host.startAs("alice");
        host.runUntil(() -> host.shown("Update") != null);
        Dialog update = ShadowDialog.getLatestDialog();
        host.tap("Update");
        assertEquals("https://play.google.com/store/apps/details?id=com.dostkadeh.chat", host.outside.get(host.outside.size() - 1).getDataString());
        // Back closes the update dialog.
        update.onBackPressed();
        assertFalse(update.isShowing());
    }

    static boolean adShown() {
        // An ad counts as shown only when its log line appears under that tag.
        return ShadowLog.getLogsForTag("========>").stream().anyMatch(l -> l.msg.equals("interstitial is Showed."));
    }

    @Test
    public void adsOffNeverShow() {
        AppHost host = new AppHost();
        host.startAs("alice");
        // Waits until the server's ads level has been stored, so the check below follows the "off"
        // level.
        host.runUntil(() -> "off".equals(host.find(MainActivity.class).xd.pref.getString("ShowAds_Level", "")));
        // Moves the looper clock forward 7 s at once, so delayed posts come due without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        host.step();
        // The ad is loaded, so its absence on screen comes from the level and not from a missing
        // ad.
        assertNotNull(host.find(MainActivity.class).mInterstitialAd);
        assertFalse(adShown());
    }
}
