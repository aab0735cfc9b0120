// Stand-in for WebRTC's EglBase (served only with native libraries that can't load on a JVM): the
// shared context handle that renderers and codecs are given; no EGL is used.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {};

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
