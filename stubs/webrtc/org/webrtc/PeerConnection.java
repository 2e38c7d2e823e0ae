/*
 * Stand-in for WebRTC's PeerConnection: no media flows. It keeps the signaling state, writes an
 * SDP text with one m=video section per added track (a receive-only one when there is none),
 * reports each new track id of a remote description through onAddTrack, gathers one host
 * candidate on 127.0.0.1 after a local description, and reports CONNECTED once both descriptions
 * are set and a remote candidate is known.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CONNECTED, FAILED }
    public enum IceGatheringState { NEW, COMPLETE }

    public static class IceServer {
        public final String url, username, password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;
            private String username = "", password = "";

            private Builder(String url) { this.url = url; }
            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(url, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private static int nextPort = 50000;

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState state = SignalingState.STABLE;
    private boolean hasLocal, hasRemote, connected;

    PeerConnection(Observer observer) { this.observer = observer; }

    public SignalingState signalingState() { return state; }

    public void createOffer(SdpObserver o, MediaConstraints constraints) { create(o, SessionDescription.Type.OFFER); }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        if (state != SignalingState.HAVE_REMOTE_OFFER) o.onCreateFailure("createAnswer in state " + state);
        else create(o, SessionDescription.Type.ANSWER);
    }

    /**
     * Calls the SdpObserver synchronously on the caller's thread and ignores the constraints.
     * WebRTC's PeerConnection applies the constraints and reports the result later from its own
     * signaling thread.
     */
    private void create(SdpObserver o, SessionDescription.Type type) {
        if (state == SignalingState.CLOSED) { o.onCreateFailure("closed"); return; }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < senders.size(); i++) {
            RtpSender s = senders.get(i);
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(i).append("\r\na=sendrecv\r\n");
            for (String stream : s.streamIds) sdp.append("a=msid:").append(stream).append(' ').append(s.track().id()).append("\r\n");
        }
        if (senders.isEmpty()) sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=recvonly\r\n");
        o.onCreateSuccess(new SessionDescription(type, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        boolean offer = d.type == SessionDescription.Type.OFFER;
        if (offer ? state == SignalingState.STABLE || state == SignalingState.HAVE_LOCAL_OFFER
                  : state == SignalingState.HAVE_REMOTE_OFFER) {
            setState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            hasLocal = true;
            o.onSetSuccess();
            // A single host candidate is reported within each successful setLocalDescription call.
            // WebRTC gathers candidates asynchronously, using the network and the configured ICE
            // servers.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + nextPort++ + " typ host"));
            checkConnected();
        } else o.onSetFailure("setLocalDescription " + d.type + " in state " + state);
    }

    /** A remote offer is taken in HAVE_LOCAL_OFFER too, rolling the local offer back. */
    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        boolean offer = d.type == SessionDescription.Type.OFFER;
        if (offer ? state != SignalingState.CLOSED : state == SignalingState.HAVE_LOCAL_OFFER) {
            setState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            hasRemote = true;
            o.onSetSuccess();
            for (String line : d.description.split("\r?\n")) {
                if (!line.startsWith("a=msid:")) continue;
                String[] f = line.substring(7).split(" ");
                String trackId = f[f.length - 1];
                if (remoteTrackIds.add(trackId)) {
                    observer.onAddTrack(new RtpReceiver(new VideoTrack(trackId)), new MediaStream[0]);
                }
            }
            checkConnected();
        } else o.onSetFailure("setRemoteDescription " + d.type + " in state " + state);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (state == SignalingState.CLOSED) return false;
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    public RtpSender addTrack(VideoTrack track, List<String> streamIds) {
        if (state == SignalingState.CLOSED) throw new IllegalStateException("closed");
        RtpSender s = new RtpSender(track, streamIds);
        senders.add(s);
        return s;
    }

    public List<RtpSender> getSenders() { return new ArrayList<>(senders); }
    /**
     * Neither addTrack nor removeTrack calls onRenegotiationNeeded here, while WebRTC fires it
     * after both.
     */
    public boolean removeTrack(RtpSender sender) { return senders.remove(sender); }
    public void close() { setState(SignalingState.CLOSED); }

    private void setState(SignalingState s) {
        if (state == s) return;
        state = s;
        observer.onSignalingChange(s);
    }

    private void checkConnected() {
        if (connected || !hasLocal || !hasRemote || remoteCandidates.isEmpty()) return;
        connected = true;
        // CONNECTED is reported at most once per peer and no other state follows. WebRTC passes
        // through CHECKING first and can report later changes.
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
