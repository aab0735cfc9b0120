// Stand-in for WebRTC's Camera2Enumerator (served only with native libraries that can't load on a
// JVM).
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    /** The camera2 API came with Lollipop. */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
