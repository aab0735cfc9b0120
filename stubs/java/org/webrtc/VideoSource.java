// Stand-in for WebRTC's VideoSource (served only with native libraries that can't load on a JVM).
package org.webrtc;

public class VideoSource implements CapturerObserver {
    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return this;
    }

    /** Nothing native to free. */
    public void dispose() {
    }
}
