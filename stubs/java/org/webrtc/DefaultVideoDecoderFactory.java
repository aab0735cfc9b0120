// Stand-in for WebRTC's DefaultVideoDecoderFactory (served only with native libraries that can't
// load on a JVM): no media is decoded here.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
