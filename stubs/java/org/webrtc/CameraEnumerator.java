// Stand-in for WebRTC's CameraEnumerator (served only with native libraries that can't load on a
// JVM): the device has one camera, facing front.
package org.webrtc;

public abstract class CameraEnumerator {
    private static final String FRONT = "Camera 0, Facing front";

    public String[] getDeviceNames() {
        return new String[]{FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    /** Null for a device this enumerator did not name. */
    public VideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return FRONT.equals(deviceName) ? new VideoCapturer() : null;
    }
}
