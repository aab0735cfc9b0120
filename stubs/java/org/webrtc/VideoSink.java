// Stand-in for WebRTC's VideoSink (served only with native libraries that can't load on a JVM):
// what a video track renders to. No frames flow in this stand-in.
package org.webrtc;

public interface VideoSink {
}
