/*
 * Runs screen sharing inside a foreground service. onCreate registers a low-importance
 * notification channel, and each start command first posts an ongoing notification, then passes
 * the screen-capture consent Intent from the "data" extra to MeetingCore. If starting the share
 * throws, sharing is stopped again. START_NOT_STICKY keeps the system from recreating the service
 * later with a null intent.
 */
package com.obvovik.meet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 前台服务：拿到录屏授权后在前台通知下启动屏幕共享。
 */
public class CaptureService extends Service {

    private static final String CHANNEL_ID = "screen_share";

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "屏幕共享", NotificationManager.IMPORTANCE_LOW);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("示例会议")
                .setContentText("正在共享手机屏幕")
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setOngoing(true)
                .build();
        // Called before startScreenShare so the service is already in the foreground when capture
        // begins.
        startForeground(101, n);

        if (intent != null && intent.hasExtra("data")) {
            Intent data = intent.getParcelableExtra("data");
            try {
                MeetingCore.get().startScreenShare(data);
            } catch (Exception e) {
                MeetingCore.get().stopScreenShare();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
