/* Stand-in for WebRTC's MediaStream: the app only names the type. */
package org.webrtc;

public class MediaStream {}
