// Stand-in for WebRTC's DefaultVideoEncoderFactory (served only with native libraries that can't
// load on a JVM): no media is encoded here.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
