/*
 * Hosts StoreFragment directly in MainActivity's fragment frame, gives it a store_item JSON
 * through shared preferences, and checks each card's texts. item builds one entry with the keys
 * text, amount, extra, plan and img. The last step clicks a card to send it to billing.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.xd.chat.ui.store.StoreFragment;

@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {
    @ClassRule
    public static StubServer server = new StubServer();

    private static JSONObject item(String text, String amount, String extra, String plan) throws Exception {
        return new JSONObject().put("text", text).put("amount", amount).put("extra", extra).put("plan", plan)
                .put("img", "https://localhost:3443/files/general.png");
    }

    @Test
    public void storeCollageFillsOneCardAnItem() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("bob");
        // five items for four cards: the fifth finds no card and is left out
        JSONObject items = new JSONObject().put("week", item("<b>One week</b>", "2.99", "-40%", "plan_1"))
                .put("month", item("One month", "6.99", "empty", "plan_2")).put("quarter", item("Three months", "19.99", "empty", "plan_3"))
                .put("year", item("One year", "29.99", "best", "plan_4")).put("more", item("More", "99", "empty", "plan_5"));
        // Written with apply through main.xd.editor before the fragment is created, so setup can
        // read it.
        main.xd.editor.putString("store_item", items.toString()).apply();
        // no tab holds the store: it is hosted in MainActivity's fragment frame
        StoreFragment store = new StoreFragment();
        // commitNow builds the fragment's view at once, so setup_store_collage can find the cards.
        main.getSupportFragmentManager().beginTransaction().add(R.id.nav_host_fragment, store).commitNow();
        store.setup_store_collage();
        host.step();
        ViewGroup card1 = store.getView().findViewById(R.id.cardview_item_1);
        // The bold tags are rendered away, and the amount gets " $" after it; the extra shows
        // unless it is "empty", as card 2's two texts show.
        assertEquals("[One week, -40%, 2.99 $]", AppHost.texts(card1).toString());
        assertEquals("[One month, 6.99 $]", AppHost.texts(store.getView().findViewById(R.id.cardview_item_2)).toString());
        assertEquals("[One year, best, 29.99 $]", AppHost.texts(store.getView().findViewById(R.id.cardview_item_4)).toString());
        assertFalse(AppHost.texts(store.getView()).contains("More"));
        // a card goes to billing, which answers unpaid
        card1.performClick();
        // Running 500 ms lets the billing answer be handled before the test ends.
        host.runFor(500);
    }
}
