/* Stand-in for WebRTC's DefaultVideoDecoderFactory: keeps its EGL context; decodes nothing. */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) { this.eglContext = eglContext; }
}
