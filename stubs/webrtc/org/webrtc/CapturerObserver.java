/* Stand-in for WebRTC's CapturerObserver: told when capture starts and stops. */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
