/* Stand-in for WebRTC's DefaultVideoEncoderFactory: encodes nothing. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8, boolean enableH264HighProfile) {}
}
