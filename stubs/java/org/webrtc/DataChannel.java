// Stand-in for WebRTC's DataChannel (served only with native libraries that can't load on a JVM):
// named by PeerConnection.Observer; no channel is ever opened.
package org.webrtc;

public class DataChannel {
}
