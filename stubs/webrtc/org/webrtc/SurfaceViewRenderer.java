/* Stand-in for WebRTC's SurfaceViewRenderer: a plain SurfaceView that takes its settings and draws nothing. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}
    public void setScalingType(RendererCommon.ScalingType type) {}
    public void setEnableHardwareScaler(boolean enabled) {}
    public void setMirror(boolean mirror) {}
    public void release() {}
}
