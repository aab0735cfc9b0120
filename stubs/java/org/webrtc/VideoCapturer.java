// Stand-in for WebRTC's camera VideoCapturer (served only with native libraries that can't load on
// a JVM): a camera that starts and stops capturing; it has no frames to give.
package org.webrtc;

import android.content.Context;

public class VideoCapturer {
    private boolean capturing;

    VideoCapturer() {
    }

    public boolean isScreencast() {
        return false;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() throws InterruptedException {
        capturing = false;
    }
}
