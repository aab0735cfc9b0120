// Stand-in for WebRTC's SurfaceTextureHelper (served only with native libraries that can't load on
// a JVM): the capture thread's texture, which no frame reaches here.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /** No capture thread to stop. */
    public void dispose() {
    }
}
