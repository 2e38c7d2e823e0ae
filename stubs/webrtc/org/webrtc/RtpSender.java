/* Stand-in for WebRTC's RtpSender: the local track it carries and its stream ids. */
package org.webrtc;

import java.util.List;

public class RtpSender {
    private final VideoTrack track;
    final List<String> streamIds;

    RtpSender(VideoTrack track, List<String> streamIds) { this.track = track; this.streamIds = streamIds; }

    public VideoTrack track() { return track; }
}
