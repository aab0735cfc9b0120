// Stand-in for WebRTC's VideoTrack (served only with native libraries that can't load on a JVM):
// a video track with the sinks it renders to.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
    }
}
