/* Stand-in for WebRTC's VideoTrack: an id; no frames reach its sinks. */
package org.webrtc;

public class VideoTrack {
    private final String id;

    VideoTrack(String id) { this.id = id; }

    public String id() { return id; }
    public void addSink(VideoSink sink) {}
    public void dispose() {}
}
