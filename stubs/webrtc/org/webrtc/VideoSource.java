/* Stand-in for WebRTC's VideoSource: carries no frames. */
package org.webrtc;

public class VideoSource {
    /**
     * Drops all events, unlike WebRTC's native-backed observer.
     */
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
    };

    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() {}
}
