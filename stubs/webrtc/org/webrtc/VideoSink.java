/* Stand-in for WebRTC's VideoSink: no frames are decoded here, so nothing is delivered. */
package org.webrtc;

public interface VideoSink {}
