/* Stand-in for WebRTC's RtpReceiver: the remote track that a remote description announced. */
package org.webrtc;

public class RtpReceiver {
    private final VideoTrack track;

    RtpReceiver(VideoTrack track) { this.track = track; }

    public VideoTrack track() { return track; }
}
