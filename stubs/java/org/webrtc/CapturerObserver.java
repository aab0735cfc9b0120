// Stand-in for WebRTC's CapturerObserver (served only with native libraries that can't load on a
// JVM): where a capturer would deliver its frames.
package org.webrtc;

public interface CapturerObserver {
}
