// Stand-in for WebRTC's MediaStreamTrack (served only with native libraries that can't load on a
// JVM): a track's id, kind and enabled state.
package org.webrtc;

public class MediaStreamTrack {
    private final String id, kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** Nothing native to free. */
    public void dispose() {
    }
}
