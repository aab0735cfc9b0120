// Stand-in for WebRTC's PeerConnection (served only with native libraries that can't load on a
// JVM): no media flows, but the offer/answer exchange is real. A created description lists this
// side's tracks as SDP media sections; setting the other side's description reports its tracks
// through Observer.onAddStream, and setting the local one reports a host candidate through
// Observer.onIceCandidate. Callbacks come later, on the main thread, and stop once closed.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {
    public enum SignalingState {}

    public enum IceConnectionState {}

    public enum IceGatheringState {}

    public enum TlsCertPolicy {
        TLS_CERT_POLICY_SECURE
    }

    /** No server is asked: candidates are this host's own. */
    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState signalingState);

        void onIceConnectionChange(IceConnectionState iceConnectionState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState iceGatheringState);

        void onIceCandidate(IceCandidate iceCandidate);

        void onIceCandidatesRemoved(IceCandidate[] iceCandidates);

        void onAddStream(MediaStream mediaStream);

        void onRemoveStream(MediaStream mediaStream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private final Observer observer;
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final StringBuilder media = new StringBuilder();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription, remoteDescription;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** Each track becomes a media section, with one msid line for each of its streams. */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        media.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n");
        for (String streamId : streamIds) {
            media.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, description());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, description());
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        post(() -> {
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        });
    }

    /** The remote tracks come as one stream for each stream id in the description. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = "";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                MediaStream stream = streams.computeIfAbsent(ids[0], MediaStream::new);
                if (kind.equals("video")) {
                    stream.addTrack(new VideoTrack(ids[1]));
                } else {
                    stream.addTrack(new AudioTrack(ids[1]));
                }
            }
        }
        post(() -> {
            sdpObserver.onSetSuccess();
            for (MediaStream stream : streams.values()) observer.onAddStream(stream);
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    public void close() {
        closed = true;
    }

    /** Closes; nothing native to free. */
    public void dispose() {
        close();
    }

    private String description() {
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media;
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!closed) runnable.run();
        });
    }
}
