/* Stand-in for WebRTC's RtpSender: its stream ids and, as in WebRTC, its own wrapper of the local track. */
package org.webrtc;

import java.util.List;

public class RtpSender {
    private final VideoTrack track;
    final List<String> streamIds;

    RtpSender(VideoTrack track, List<String> streamIds) { this.track = new VideoTrack(track.id()); this.streamIds = streamIds; }

    public VideoTrack track() { return track; }
}
