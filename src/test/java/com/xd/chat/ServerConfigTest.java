/*
 * Runs the app against a stub server whose data file is the seed with a changed config:
 * last_version 202, a forced update, and ads on high. The static block runs when the class loads,
 * before the class rule starts the server, so the server reads this file. The tests check that the
 * update dialog cannot be dismissed, that an installed version of 202 shows no dialog, and that an
 * ad is shown.
 */
package com.xd.chat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app against a server whose config differs from the seed: a newer forced version, and ads on "high". */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
    @ClassRule
    public static StubServer server = new StubServer();

    static {
        // the server's data file, written before it starts: the seed with another config
        try {
            // Reads the seed and overwrites only these three config keys.
            JSONObject db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json"))));
            db.getJSONObject("config").put("last_version", 202).put("update_force", true).put("ShowAds_Level", "high");
            // A new temp directory on each run, assigned to server.data before the server starts.
            server.data = new File(Files.createTempDirectory("chat-stub").toFile(), "state.json");
            Files.write(server.data.toPath(), db.toString().getBytes());
        } catch (Exception e) {
            // A failure here fails class loading, so no test runs against the unchanged seed.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void forcedUpdateCannotBeCancelled() throws Exception {
        AppHost host = new AppHost();
        host.startAs("alice");
        host.runUntil(() -> host.shown("Update") != null);
        Dialog update = ShadowDialog.getLatestDialog();
        update.onBackPressed();
        host.tap("Update");
        // Neither back nor the Update button closes the dialog.
        assertTrue(update.isShowing());
    }

    @Test
    public void sameVersionShowsNoUpdate() throws Exception {
        // An installed 202 equals last_version, so no update dialog appears.
        DialogsTest.installedVersion(202);
        AppHost host = new AppHost();
        host.startAs("alice");
        assertNull(host.shown("Update"));
    }

    @Test
    public void adsHighShowTheLoadedAd() {
        AppHost host = new AppHost();
        host.startAs("alice");
        host.runUntil(DialogsTest::adShown);
    }
}
