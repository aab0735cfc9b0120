// Stand-in for WebRTC's Camera1Enumerator (served only with native libraries that can't load on a
// JVM).
package org.webrtc;

public class Camera1Enumerator extends CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }
}
