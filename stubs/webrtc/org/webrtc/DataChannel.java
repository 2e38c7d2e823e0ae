/* Stand-in for WebRTC's DataChannel: the app opens none, it only names the type. */
package org.webrtc;

public class DataChannel {}
