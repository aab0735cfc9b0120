/*
 * A Robolectric test of buying a plan. A store Purchase is built in the test and passed to XD's
 * private handlePurchase by reflection. A separate peer then reads bob's licence time back from
 * the server. ask and licenceTime also let other tests send a socket request and wait for its
 * reply.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.billingclient.api.Purchase;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @ClassRule
    public static StubServer server = new StubServer();

    /**
     * These are seconds in seven days (7 × 86400) and in thirty days (30 × 86400).
     */
    static final int WEEK = 604800;
    static final int MONTH = 2592000;

    /** Sends a request as the peer and waits for the server's reply (the event named without the trailing "_"). */
    static JSONObject ask(Peer peer, String request, Object... pairs) throws Exception {
        // The reply name is the request without its last character, so "initialize_" gives
        // "initialize". An empty request name would throw here.
        String reply = request.substring(0, request.length() - 1);
        // Replies are counted before sending, so an earlier reply of the same name is not taken
        // for this one.
        int before = count(peer, reply);
        peer.emit(request, pairs);
        // The loop polls every 20 ms for at most 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (count(peer, reply) == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + reply + " for " + peer.username);
            Thread.sleep(20);
        }
        synchronized (peer.received) {
            // The scan runs from the end to find the newest reply of that name. The loop has no
            // bound because the wait above proved such a reply exists.
            for (int i = peer.received.size() - 1; ; i--) {
                if (reply.equals(peer.received.get(i)[0])) return (JSONObject) peer.received.get(i)[1];
            }
        }
    }

    private static int count(Peer peer, String event) {
        synchronized (peer.received) {
            return (int) peer.received.stream().filter(e -> event.equals(e[0])).count();
        }
    }

    static int licenceTime(Peer peer) throws Exception {
        // licence_time is read from user_details in the server's answer to initialize_.
        return ask(peer, "initialize_").getJSONObject("user_details").getInt("licence_time");
    }

    @Test
    public void boughtPlanShowsStoreSuccessAndAddsItsTime() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("bob");
        host.tap("profile");
        assertEquals("0", SignUpTest.text(main, R.id.TXT_licence_time));
        // Billing answers unpaid here: the store's purchase is made in the test and handed to XD's purchase path.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"plan_1\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}", "");
        // handlePurchase is private, so reflection with setAccessible is needed to call it on the
        // activity's XD instance.
        Method handle = XD.class.getDeclaredMethod("handlePurchase", Purchase.class);
        handle.setAccessible(true);
        handle.invoke(main.xd, purchase);
        host.runUntil(() -> host.shown("Purchase successful") != null);
        try (Peer bob = new Peer("bob")) {
            int time = licenceTime(bob);
            // plan_1 adds a week. The 60 s margin allows for time passing between the purchase and
            // the read, so time must fall in (WEEK − 60, WEEK].
            assertTrue(time > WEEK - 60 && time <= WEEK);
        }
    }
}
