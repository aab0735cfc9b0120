package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /** The colour of the flag picture on the profile tab, once loaded (flag_en.png is blue, flag_de.png yellow). */
    private static int flag(AppHost host) {
        ImageView flag = host.find(MainActivity.class).findViewById(R.id.IMG_language);
        host.runUntil(() -> flag.getDrawable() instanceof BitmapDrawable);
        // Robolectric's scaling keeps no pixels: the picture as decoded, before Picasso's resize
        return shadowOf(((BitmapDrawable) flag.getDrawable()).getBitmap()).getCreatedFromBitmap().getPixel(0, 0) & 0xffffff;
    }

    @Test
    public void theProfileTabChangesTheLanguageAndShowsItsFlag() {
        AppHost host = new AppHost();
        MainActivity english = host.startAs("alice");
        host.tap("profile");
        assertEquals(0x1565c0, flag(host));
        host.tap("Language");
        host.tap("Deutsch");
        // MainActivity starts again in German
        host.runUntil(() -> host.find(MainActivity.class) != null && host.find(MainActivity.class) != english && host.shown("Profil") != null);
        host.tap("Profil");
        host.runUntil(() -> host.shown("Sprache") != null);
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).containsAll(List.of("Profil bearbeiten", "Benachrichtigungen erhalten", "Freunde")));
        assertEquals(0xfdd835, flag(host));
    }
}
