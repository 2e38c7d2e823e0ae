/* Stand-in for WebRTC's RendererCommon: the types SurfaceViewRenderer takes. */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT }
    public interface RendererEvents {}
}
