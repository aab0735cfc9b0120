// Stand-in for WebRTC's AudioSource (served only with native libraries that can't load on a JVM).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /** Nothing native to free. */
    public void dispose() {
    }
}
