/* Stand-in for WebRTC's DefaultVideoEncoderFactory: keeps its EGL context; encodes nothing. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8, boolean enableH264HighProfile) {
        this.eglContext = eglContext;
    }
}
