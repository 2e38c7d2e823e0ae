/* Stand-in for WebRTC's VideoSource: records whether its capturer runs; carries no frames. */
package org.webrtc;

public class VideoSource {
    final boolean isScreencast;
    boolean capturing;
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { capturing = success; }
        @Override public void onCapturerStopped() { capturing = false; }
    };

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() { capturing = false; }
}
