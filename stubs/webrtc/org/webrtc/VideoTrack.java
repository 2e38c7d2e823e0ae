/* Stand-in for WebRTC's VideoTrack: an id and the sinks it was given. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final String id;
    final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) { this.id = id; }

    public String id() { return id; }
    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void dispose() { sinks.clear(); }
}
