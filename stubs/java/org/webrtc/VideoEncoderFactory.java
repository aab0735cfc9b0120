// Stand-in for WebRTC's VideoEncoderFactory (served only with native libraries that can't load on
// a JVM).
package org.webrtc;

public interface VideoEncoderFactory {
}
