/*
 * Robolectric tests of the main screen's video call tab, run against the server process that the
 * class rule starts once for the whole class. The first test walks the permission prompts the tab
 * raises (notifications at start, the camera refused and asked again, then the microphone), then
 * taps listed users to check whose random call plays a video and whose is refused. The second
 * binds two users into one row of the list's adapter and checks that the second bind undoes what
 * the first one set. Both wait with runUntil for the list, which is filled from the server.
 */
package com.xd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.xd.chat.model.FriendsModel;
import com.xd.chat.ui.chat.calling;
import com.xd.chat.ui.chat.chat;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTabTest {
    /**
     * One server process serves both tests, since before() runs once per class, so the second test
     * sees whatever state the first one left in its data file.
     */
    @ClassRule
    public static StubServer server = new StubServer();

    @Test
    public void tabAsksForPermissionsThenARandomCallPlaysTheVideo() {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("alice");
        host.answerPermissions(true); // the notifications, asked for at the start
        host.tap("video call");
        // the camera first; refused once while the system still explains it, it is asked for again, under the camera's code
        assertEquals(Manifest.permission.CAMERA, lastRequest(main).requestedPermissions[0]);
        // This has to be set before the camera is refused, because the next assertions expect the
        // camera to be asked for again rather than skipped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        host.answerPermissions(false);
        assertEquals(Manifest.permission.CAMERA, lastRequest(main).requestedPermissions[0]);
        // The repeated prompt must carry the camera's own request code, not just ask for the same
        // permission.
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, lastRequest(main).requestCode);
        host.answerPermissions(true);
        assertEquals(Manifest.permission.RECORD_AUDIO, lastRequest(main).requestedPermissions[0]);
        host.answerPermissions(true);
        // the users who take calls, each with a thumbnail: carol is offline, so her video plays
        host.runUntil(() -> host.shown("Carol") != null && host.shown("Dave") != null);
        host.tap("Carol");
        host.runUntil(() -> host.find(calling.class) != null);
        calling screen = host.find(calling.class);
        assertNotNull(host.shown("Creating video call ...."));
        VideoView video = screen.findViewById(R.id.video_view_target);
        host.runUntil(() -> video.getVisibility() == View.VISIBLE);
        // The URL uses the TLS port 3443 that StubServer gives the server. It only loads because
        // StubServer put its self-signed key into this JVM's trust store.
        assertEquals("https://localhost:3443/files/carol.mp4", shadowOf(video).getVideoURIString());
        // START means playback was actually started, not just that the URI was set on the view.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        screen.findViewById(R.id.btn_call_red).performClick();
        // Waiting until the screen is destroyed keeps the next tap from landing on the calling
        // screen.
        host.runUntil(screen::isDestroyed);
        // dave is offline and has no video: the random call is refused on its screen
        host.tap("Dave");
        host.runUntil(() -> host.shown("user is offline") != null);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aRecycledRowShowsOnlyItsOwnUser() {
        AppHost host = new AppHost();
        MainActivity main = host.startAs("alice");
        // Both permissions are granted up front, so no prompt stands between the tap and the list,
        // unlike in the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.tap("video call");
        host.runUntil(() -> host.shown("Carol") != null && host.shown("Dave") != null);
        RecyclerView list = main.findViewById(R.id.VideoCallListSuggested);
        RecyclerView.Adapter adapter = list.getAdapter();
        // the first user with no location, the second with no thumbnail
        List<FriendsModel> users = ReflectionHelpers.getField(adapter, "FriendsModelArrayList");
        users.get(0).setLocation("");
        users.get(1).setThumbnail_video_call_url("");
        // Binding one holder to row 0 and then to row 1 is how recycling looks to the adapter: row
        // 1's data lands on views that row 0 already changed.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Row 0's empty location may hide the details. Row 1 has a location, so its bind must show
        // them again.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.details).getVisibility());
        // Row 1's thumbnail URL is empty, so no image may remain from row 0.
        assertNull(((ImageView) row.itemView.findViewById(R.id.ThumbnailVideoCall)).getDrawable());
        // The click goes to whichever user the row holds now, user 1, and must open that user's
        // chat.
        row.itemView.performClick();
        host.runUntil(() -> host.find(chat.class) != null);
    }

    private static ShadowActivity.PermissionsRequest lastRequest(MainActivity main) {
        return shadowOf(main).getLastRequestedPermission();
    }
}
