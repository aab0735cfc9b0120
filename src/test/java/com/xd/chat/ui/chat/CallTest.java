/*
 * Robolectric tests of the calling screen's signalling, each run against the one server process
 * the class rule starts. Where a second phone is needed, a Peer named dave emits underscored
 * events (call_, data_call_) and the test reads what dave received from the app under the plain
 * names call and data_call. The app is started as alice or carol, and a call is either started
 * from the chat screen through callFromChat or arrives from dave. The test then plays the exchange
 * of "got user media", offer, answer and candidate messages, checking which side offers, which
 * tracks are enabled, and how the screen closes. body() picks a signalling message of one type out
 * of what dave received, and candidate() builds one in the app's own shape.
 */
package com.xd.chat.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.xd.chat.AppHost;
import com.xd.chat.Peer;
import com.xd.chat.R;
import com.xd.chat.StubServer;
import com.xd.chat.socket.IOSocket;

import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls between the app's user and a Peer answering as the other phone's calling screen would. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The server keeps its data for the whole class, so each test here relies on seed data
     * behaving as its assertions expect: bob takes no calls, carol has no licence.
     */
    @ClassRule
    public static StubServer server = new StubServer();

    /** The other phone's session description: its video track 100 and audio track 101 in stream ARDAMS. */
    static final String SDP = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:ARDAMS 100\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:ARDAMS 101\r\n";

    @Test
    public void videoCallFromChatThenVoiceCallToTheApp() throws Exception {
        // Granting both permissions first lets the calling screen skip the PROCEED prompts, which
        // only callingScreenAsksForCameraThenMicrophone exercises.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try (Peer dave = new Peer("dave")) {
            // dave emits initialize_ before alice's app starts, as the fake call test also does.
            dave.emit("initialize_");
            AppHost host = new AppHost();
            callFromChat(host, "alice", "Dave");
            // alice calls: dave's phone rings, and answers as its calling screen does
            calling screen = host.find(calling.class);
            // The expected text has two spaces before the parenthesis, and it must match the
            // screen's text as written.
            assertNotNull(host.shown("Calling  (Dave)"));
            // Order matters: alice's create_call must reach dave before dave accepts, and alice's
            // own accept_call must reach dave before dave reports its media.
            host.runUntil(() -> dave.got("call", j -> j.optString("action").equals("create_call")) != null);
            dave.emit("call_", "username_target", "alice", "action", "accept_call");
            host.runUntil(() -> dave.got("call", j -> j.optString("action").equals("accept_call")) != null);
            dave.emit("data_call_", "username_target", "alice", "body", "got user media");
            // With dave's media reported, alice, as the creator, sends the offer and at least one
            // candidate.
            host.runUntil(() -> body(dave, "offer") != null && body(dave, "candidate") != null);
            // Alice's offer must carry her video track, which shows as msid ARDAMS 100.
            assertTrue(body(dave, "offer").getString("sdp").contains("a=msid:ARDAMS 100"));
            assertNotNull(dave.got("data_call", j -> j.optString("body").equals("got user media")));
            dave.emit("data_call_", "username_target", "alice", "body", new JSONObject().put("type", "answer").put("sdp", SDP));
            dave.emit("data_call_", "username_target", "alice", "body", candidate());
            // remoteVideoTrack is set only once dave's answer and candidate have been applied.
            host.runUntil(() -> screen.remoteVideoTrack != null);
            assertTrue(screen.localVideoTrack.enabled() && screen.remoteVideoTrack.enabled());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.constraint_call).getVisibility());
            // alice hangs up: both screens close
            screen.findViewById(R.id.btn_call_red).performClick();
            // One wait checks both effects of the hang-up: alice's screen is gone, and dave
            // received end_call.
            host.runUntil(() -> screen.isDestroyed() && dave.got("call", j -> j.optString("action").equals("end_call")) != null);

            // dave calls alice back, a voice call: alice's phone shows the incoming screen
            dave.received.clear();
            // Now dave is the creator, so the message names username_creator, and voice_call makes
            // this an audio-only call.
            dave.emit("call_", "username_creator", "dave", "username_target", "alice", "call_type", "voice_call", "action", "create_call");
            host.runUntil(() -> host.shown("Calling From  (Dave)") != null);
            calling incoming = host.find(calling.class);
            View green = incoming.findViewById(R.id.btn_call_green);
            assertEquals(View.VISIBLE, green.getVisibility());
            green.performClick();
            host.runUntil(() -> dave.got("call", j -> j.optString("action").equals("accept_call")) != null);
            dave.emit("data_call_", "username_target", "alice", "body", "got user media");
            host.runUntil(() -> dave.got("data_call", j -> j.optString("body").equals("got user media")) != null);
            // The roles are reversed from the first call: dave sends the offer, and alice must
            // answer it.
            dave.emit("data_call_", "username_target", "alice", "body", new JSONObject().put("type", "offer").put("sdp", SDP));
            dave.emit("data_call_", "username_target", "alice", "body", candidate());
            host.runUntil(() -> body(dave, "answer") != null && body(dave, "candidate") != null);
            // Alice's answer carries her audio track, which shows as msid ARDAMS 101.
            assertTrue(body(dave, "answer").getString("sdp").contains("a=msid:ARDAMS 101"));
            // a voice call: video is off on both tracks, and the video area stays hidden
            assertFalse(incoming.localVideoTrack.enabled() || incoming.remoteVideoTrack.enabled());
            assertEquals(View.GONE, incoming.findViewById(R.id.constraint_call).getVisibility());
            // An end_call from dave closes alice's screen. The assertion after it expects alice to
            // send end_call back as well.
            dave.emit("call_", "username_target", "alice", "action", "end_call");
            host.runUntil(incoming::isDestroyed);
            assertNotNull(dave.got("call", j -> j.optString("action").equals("end_call")));
        }
    }

    @Test
    public void callToUserWhoTakesNoCallsShowsTheError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppHost host = new AppHost();
        callFromChat(host, "alice", "Bob");
        // Bob's refusal comes from the server, so the test waits for the message instead of
        // expecting it at once.
        host.runUntil(() -> host.shown("user does not accept calls") != null);
        host.tap("back");
        host.runUntil(() -> host.find(calling.class) == null);
    }

    @Test
    public void callWithoutLicenceShowsThePlans() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AppHost host = new AppHost();
        // Here carol is the caller. Her lack of a licence brings up the plans instead of a call.
        callFromChat(host, "carol", "Dave");
        host.runUntil(() -> host.shown("Please Purchase A Licence") != null);
        assertNotNull(host.shown("Plan 1"));
    }

    @Test
    public void callingScreenAsksForCameraThenMicrophone() throws Exception {
        try (Peer dave = new Peer("dave")) {
            AppHost host = new AppHost();
            host.startAs("alice");
            // This test grants no permissions, so the incoming call first shows the screen's
            // PROCEED prompt.
            dave.emit("call_", "username_target", "alice", "call_type", "video_call", "action", "create_call");
            host.runUntil(() -> host.shown("need permission to use this section") != null);
            host.tap("PROCEED");
            // host.top() is the activity in front, which is the one that made the request; the
            // camera comes first.
            assertEquals(Manifest.permission.CAMERA, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
            calling asked = host.find(calling.class);
            host.answerPermissions(true);
            // the screen is made anew, and now asks for the microphone
            host.runUntil(() -> host.find(calling.class) != asked && host.shown("PROCEED") != null);
            host.tap("PROCEED");
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
            host.answerPermissions(true);
            host.runUntil(() -> host.shown("Calling From  (Dave)") != null);
        }
    }

    @Test
    public void theSoundToggleWaitsForTheOtherSidesStream() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try (Peer dave = new Peer("dave")) {
            AppHost host = new AppHost();
            host.startAs("alice");
            dave.emit("call_", "username_target", "alice", "call_type", "voice_call", "action", "create_call");
            host.runUntil(() -> host.shown("Calling From  (Dave)") != null);
            calling screen = host.find(calling.class);
            // the toggles before the call is taken, and the sound before dave's stream comes, change nothing
            screen.findViewById(R.id.ic_voice_toggle).performClick();
            screen.findViewById(R.id.ic_video_toggle).performClick();
            screen.findViewById(R.id.btn_call_green).performClick();
            host.runUntil(() -> dave.got("data_call", j -> j.optString("body").equals("got user media")) != null);
            // This click comes before remoteAudioTrack exists. If it flipped the sound state, the
            // second click would turn the sound back on and the assertion below would fail.
            screen.findViewById(R.id.ic_audio_toggle).performClick();
            dave.emit("data_call_", "username_target", "alice", "body", "got user media");
            dave.emit("data_call_", "username_target", "alice", "body", new JSONObject().put("type", "offer").put("sdp", SDP));
            // No candidate is sent here: remoteAudioTrack comes from dave's offer alone.
            host.runUntil(() -> screen.remoteAudioTrack != null);
            screen.findViewById(R.id.ic_audio_toggle).performClick();
            assertFalse(screen.remoteAudioTrack.enabled());
            screen.findViewById(R.id.btn_call_red).performClick();
            host.runUntil(screen::isDestroyed);
        }
    }

    @Test
    public void onAFakeCallTheTargetAnswersTheCreatorsOffer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try (Peer dave = new Peer("dave")) {
            dave.emit("initialize_");
            AppHost host = new AppHost();
            host.startAs("alice");
            // the server's fake_call of dave's random call reaches alice, its target
            JSONObject fake = new JSONObject().put("action", "fake_call").put("is_random", true).put("call_type", "video_call")
                    .put("username_creator", "dave").put("username_target", "alice").put("body", "https://localhost:3443/files/alice.mp4");
            // The message is handed straight to the app's own call listeners on the shared
            // IOSocket, without going through the server, so alice gets it exactly as built above.
            for (Emitter.Listener l : IOSocket.getInstance().getIoSocket().listeners("call")) l.call(fake);
            // As the target, alice reports her media first and waits for dave's.
            host.runUntil(() -> dave.got("data_call", j -> j.optString("body").equals("got user media")) != null);
            // dave, the creator, makes the offer; alice only answers it
            dave.emit("data_call_", "username_target", "alice", "body", "got user media");
            dave.emit("data_call_", "username_target", "alice", "body", new JSONObject().put("type", "offer").put("sdp", SDP));
            host.runUntil(() -> body(dave, "answer") != null);
            // No message dave received may be an offer, which proves that alice only answered.
            assertNull(body(dave, "offer"));
        }
    }

    /** Starts the app as that user, opens the chat with the user shown as name, and taps its video call. */
    private static void callFromChat(AppHost host, String username, String name) {
        host.startAs(username);
        // The chat list comes from the server, so the user is tapped only once it is shown.
        host.runUntil(() -> host.shown(name) != null);
        host.tap(name);
        // The click waits until go_videocall has a listener, because clicking earlier would do
        // nothing.
        host.runUntil(() -> host.find(chat.class) != null && host.find(chat.class).findViewById(R.id.go_videocall).hasOnClickListeners());
        host.find(chat.class).findViewById(R.id.go_videocall).performClick();
        // One step lets the click's effects start before the caller goes on to look for the
        // calling screen.
        host.step();
    }

    /** A candidate as calling's onIceCandidate writes it. */
    private static JSONObject candidate() throws JSONException {
        // The label is the number 0 while id is the string "0", matching what the app writes. The
        // candidate is a host candidate on the loopback address.
        return new JSONObject().put("type", "candidate").put("label", 0).put("id", "0").put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host");
    }

    /** The first signalling message of that type that the peer got from the app, or null. */
    static JSONObject body(Peer peer, String type) {
        // Only messages whose body is a JSON object with that type count. A string body such as
        // "got user media" gives null from optJSONObject and is skipped.
        JSONObject data = peer.got("data_call", j -> j.optJSONObject("body") != null && j.optJSONObject("body").optString("type").equals(type));
        return data == null ? null : data.optJSONObject("body");
    }
}
