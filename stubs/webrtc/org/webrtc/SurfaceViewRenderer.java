/* Stand-in for WebRTC's SurfaceViewRenderer: a plain SurfaceView that keeps its settings and draws nothing. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context eglContext;
    RendererCommon.ScalingType scalingType;
    boolean hardwareScaler, mirror;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { eglContext = sharedContext; }
    public void setScalingType(RendererCommon.ScalingType type) { scalingType = type; }
    public void setEnableHardwareScaler(boolean enabled) { hardwareScaler = enabled; }
    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public void release() { eglContext = null; }
}
