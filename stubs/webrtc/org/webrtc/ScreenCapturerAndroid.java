/*
 * Stand-in for WebRTC's ScreenCapturerAndroid: no frames are captured. It keeps the consent Intent
 * and the projection callback, takes the MediaProjection where the host gives one, and tells its
 * CapturerObserver when capture starts and stops.
 */
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

public class ScreenCapturerAndroid {
    final Intent mediaProjectionPermissionResultData;
    final MediaProjection.Callback mediaProjectionCallback;
    private CapturerObserver capturerObserver;
    private MediaProjection mediaProjection;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    public void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
        MediaProjectionManager m = (MediaProjectionManager)
                applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // WebRTC obtains the projection in startCapture, not here.
            mediaProjection = m.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
        } catch (RuntimeException e) {
            mediaProjection = null;
        }
        if (mediaProjection != null) {
            mediaProjection.registerCallback(mediaProjectionCallback, new Handler(Looper.getMainLooper()));
        }
    }

    public MediaProjection getMediaProjection() { return mediaProjection; }
    public void startCapture(int width, int height, int framerate) { capturerObserver.onCapturerStarted(true); }
    /**
     * Only notifies the observer; WebRTC also stops the MediaProjection and unregisters its
     * callback, which this stub leaves in place.
     */
    public void stopCapture() { capturerObserver.onCapturerStopped(); }
    public void dispose() { mediaProjection = null; }
}
