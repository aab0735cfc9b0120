// Stand-in for WebRTC's VideoDecoderFactory (served only with native libraries that can't load on
// a JVM).
package org.webrtc;

public interface VideoDecoderFactory {
}
