/*
 * Meeting screen that wires the join, leave, share and send buttons to the MeetingCore singleton
 * and, as its Listener, updates status, chat and remote video from its callbacks. Sharing passes
 * through a chain: toggleShare, an optional notification permission request on API 33+, the system
 * screen-capture consent screen, and finally onActivityResult starting CaptureService with the
 * consent Intent. Each remote video track is drawn by one SurfaceViewRenderer per sid, kept in
 * renderers and stacked full-size in videoArea.
 */
package com.obvovik.meet;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MainActivity extends Activity implements MeetingCore.Listener {

    /**
     * Request codes that tell the capture consent result apart from the notification permission
     * result.
     */
    private static final int REQ_CAPTURE = 1001;
    private static final int REQ_NOTIF = 1002;

    private EditText etName, etRoom, etChat;
    private TextView tvStatus, tvChat, tvPlaceholder;
    private Button btnJoin, btnShare, btnLeave, btnSend;
    private FrameLayout videoArea;

    private MeetingCore core;
    private MediaProjectionManager projectionManager;
    private SharedPreferences prefs;
    /**
     * Every renderer in this map is also a child of videoArea, so removal must take it out of both
     * and release it.
     */
    private final Map<String, SurfaceViewRenderer> renderers = new HashMap<>();
    /**
     * Set only when toggleShare asks for notification permission, so only that answer goes on to
     * launch capture.
     */
    private boolean waitingNotif = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        etName = findViewById(R.id.etName);
        etRoom = findViewById(R.id.etRoom);
        etChat = findViewById(R.id.etChat);
        tvStatus = findViewById(R.id.tvStatus);
        tvChat = findViewById(R.id.tvChat);
        tvPlaceholder = findViewById(R.id.tvPlaceholder);
        btnJoin = findViewById(R.id.btnJoin);
        btnShare = findViewById(R.id.btnShare);
        btnLeave = findViewById(R.id.btnLeave);
        btnSend = findViewById(R.id.btnSend);
        videoArea = findViewById(R.id.videoArea);
        tvChat.setMovementMethod(new ScrollingMovementMethod());

        prefs = getSharedPreferences("meet", MODE_PRIVATE);
        // Restores the name saved by the last successful doJoin check.
        etName.setText(prefs.getString("name", ""));

        core = MeetingCore.get();
        // Given the application context rather than the activity.
        core.init(getApplicationContext());
        core.setListener(this);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        btnJoin.setOnClickListener(v -> doJoin());
        btnLeave.setOnClickListener(v -> doLeave());
        btnShare.setOnClickListener(v -> toggleShare());
        btnSend.setOnClickListener(v -> doSend());
    }

    @Override
    protected void onDestroy() {
        // 释放远端画面的渲染器（如旋转重建时）
        clearRenderers();
        super.onDestroy();
    }

    private void doJoin() {
        String name = etName.getText().toString().trim();
        // Keeps only uppercase letters and digits, e.g. " ab-12 c3 " becomes "AB12C3".
        String room = etRoom.getText().toString().trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (name.isEmpty()) { toast("先填名字"); return; }
        // Length is checked after stripping, so "a-b-c" becomes "ABC" and is rejected.
        if (room.length() < 4) { toast("会议号至少 4 位"); return; }
        prefs.edit().putString("name", name).apply();
        // Clears chat left over from a previous meeting before connecting.
        tvChat.setText("");
        tvStatus.setText("连接中…");
        core.connect(room, name);
    }

    private void doLeave() {
        core.leave();
        clearRenderers();
        tvStatus.setText("已离开");
        tvPlaceholder.setVisibility(View.VISIBLE);
        btnShare.setText("共享手机屏幕");
    }

    private void doSend() {
        String t = etChat.getText().toString().trim();
        if (t.isEmpty()) return;
        core.sendChat(t);
        etChat.setText("");
    }

    private void toggleShare() {
        // A tap while sharing only stops it, with no join or permission check.
        if (core.isSharing()) {
            core.stopScreenShare();
            return;
        }
        if (!core.isJoined()) { toast("先加入会议再共享"); return; }
        // POST_NOTIFICATIONS is a runtime permission from API 33, needed for the foreground
        // notification to be visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                waitingNotif = true;
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                return;
            }
        }
        launchCapture();
    }

    private void launchCapture() {
        try {
            // Opens the system consent screen; the answer arrives in onActivityResult under
            // REQ_CAPTURE.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQ_CAPTURE);
        } catch (Exception e) {
            toast("无法发起屏幕共享：" + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_NOTIF && waitingNotif) {
            // Cleared before launching so a repeated result callback cannot start capture twice.
            waitingNotif = false;
            launchCapture(); // 通知权限允许与否都继续
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_CAPTURE) {
            if (res == Activity.RESULT_OK && data != null) {
                Intent svc = new Intent(this, CaptureService.class);
                svc.putExtra("code", res);
                svc.putExtra("data", data);
                // A service started this way must call startForeground soon, which CaptureService
                // does first in onStartCommand.
                startForegroundService(svc);
            } else {
                toast("已取消屏幕共享");
            }
        }
    }

    private void clearRenderers() {
        for (SurfaceViewRenderer r : renderers.values()) {
            // Each renderer is handled in its own try so one failure does not leave the rest
            // attached.
            try { videoArea.removeView(r); r.release(); } catch (Exception ignored) {}
        }
        renderers.clear();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ===== MeetingCore.Listener =====
    @Override public void onStatus(String s) { tvStatus.setText(s); }

    @Override public void onChat(String line) {
        tvChat.append(line + "\n");
        // 自动滚到底
        int scrollAmount = tvChat.getLayout() == null ? 0
                : tvChat.getLayout().getLineTop(tvChat.getLineCount()) - tvChat.getHeight();
        if (scrollAmount > 0) tvChat.scrollTo(0, scrollAmount);
    }

    @Override public void onUsers(int count, List<String> names) {
        // Overwrites the status with the participant count, e.g. "3 人在会议中".
        tvStatus.setText(count + " 人在会议中");
    }

    @Override public void onRemoteVideo(String sid, VideoTrack track) {
        SurfaceViewRenderer r = renderers.get(sid);
        // A renderer is created once per sid and reused on later calls, initialized with the EGL
        // context MeetingCore provides.
        if (r == null) {
            r = new SurfaceViewRenderer(this);
            r.init(core.eglContext(), null);
            r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            r.setEnableHardwareScaler(true);
            r.setMirror(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // All renderers fill the same FrameLayout, so later ones are drawn over earlier ones.
            videoArea.addView(r, lp);
            renderers.put(sid, r);
        }
        // The sink is added on every call, including for a renderer that already exists.
        track.addSink(r);
        tvPlaceholder.setVisibility(View.GONE);
    }

    @Override public void onRemoteGone(String sid) {
        SurfaceViewRenderer r = renderers.remove(sid);
        if (r != null) { try { videoArea.removeView(r); r.release(); } catch (Exception ignore) {} }
        // The placeholder returns only once the last remote video is gone.
        if (renderers.isEmpty()) tvPlaceholder.setVisibility(View.VISIBLE);
    }

    @Override public void onError(String msg) { tvStatus.setText(msg); toast(msg); }

    @Override public void onSharingChanged(boolean sharing) {
        // The label follows MeetingCore's reported state, so it also updates when sharing stops in
        // CaptureService's failure path.
        btnShare.setText(sharing ? "停止共享" : "共享手机屏幕");
    }
}
