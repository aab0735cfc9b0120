// Stand-in for WebRTC's AudioTrack (served only with native libraries that can't load on a JVM).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
