/*
 * Drives the app under Robolectric against a stub server shared by the class, from the profile tab
 * into the support chat, until a second unanswered message brings up the licence-plan dialog. It
 * then checks the dialog's price rows and the intent that the free-licence row hands out. Finally
 * it checks that tapping a paid plan leaves the dialog open and the account's licence time at
 * zero, which is read back from the server through a separate socket client.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.xd.chat.ui.chat.chat;

@RunWith(RobolectricTestRunner.class)
public class PlanListTest {
    /**
     * As a class rule, one server instance serves every test method of the class.
     */
    @ClassRule
    public static StubServer server = new StubServer();

    @Test
    public void planListShowsPricesFreeLicenceAndBilling() throws Exception {
        // bob, without a licence, writes support twice: the second message, still unanswered, needs a licence
        AppHost host = new AppHost();
        host.startAs("bob");
        host.tap("profile");
        host.tap("Contact support");
        host.runUntil(() -> host.find(chat.class) != null && host.shown("Support") != null);
        chat screen = host.find(chat.class);
        for (String text : new String[] {"hello", "anyone?"}) {
            ((TextView) screen.findViewById(R.id.edt_message)).setText(text);
            screen.findViewById(R.id.btn_send).performClick();
            // Each send waits for either the text itself or the licence prompt, since the second
            // message is expected to bring up the prompt instead of appearing in the chat.
            host.runUntil(() -> host.shown(text) != null || host.shown("Please Purchase A Licence") != null);
        }
        Dialog plans = ShadowDialog.getLatestDialog();
        assertTrue(plans.isShowing());
        assertNull(host.shown("anyone?"));
        // Child 0 of a price holder is the current price and child 1 is the earlier price, which
        // must carry the strike-through paint flag.
        TextView offer = (TextView) ((ViewGroup) plans.findViewById(R.id.plan_1_holder_price)).getChildAt(0);
        TextView before = (TextView) ((ViewGroup) plans.findViewById(R.id.plan_1_holder_price)).getChildAt(1);
        assertEquals("2.99 $", offer.getText().toString());
        assertEquals("4.99 $", before.getText().toString());
        assertTrue((before.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // plan 3 costs the same before and now: no struck-out price
        assertEquals(View.GONE, ((ViewGroup) plans.findViewById(R.id.plan_3_holder_price)).getChildAt(1).getVisibility());
        host.tap("Free licence");
        // host.outside keeps the intents handed outside the app in order, so the last element is
        // the one the free-licence row just sent.
        assertEquals("http://localhost:3000/store?username=bob&version=201&package=com.dostkadeh.chat&free=true",
                host.outside.get(host.outside.size() - 1).getDataString());
        // chat's XD never set up billing; the plan reaches the billing client, which answers unpaid
        host.tap("Plan 1");
        host.runFor(500);
        assertTrue(plans.isShowing());
        // try-with-resources closes the Peer's connection before the test returns.
        try (Peer bob = new Peer("bob")) {
            bob.emit("initialize_");
            host.runUntil(() -> bob.got("initialize", json -> true) != null);
            // A licence_time of 0 in user_details shows that the plan tap granted nothing.
            assertEquals(0, bob.got("initialize", json -> true).getJSONObject("user_details").getInt("licence_time"));
        }
    }
}
