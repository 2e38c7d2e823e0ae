/*
 * Runs one meeting session at a time: a Socket.IO connection carries joining, the member list,
 * chat and WebRTC signaling, while media flows over one PeerConnection per other member. init must
 * run first; it builds the WebRTC factory and EGL context, seeds fallback STUN entries and starts
 * a background fetch that may replace them. connect registers socket handlers, and the join
 * acknowledgement creates peers for members already present; later 'signal' events go through
 * handleSignal, which uses a polite/impolite rule to settle offer collisions. Screen sharing puts
 * one video track on every peer and re-offers to each, and every listener callback is posted to
 * the main thread.
 */
package com.obvovik.meet;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 会议引擎单例。
 *
 * ICE 服务器从服务端 /api/ice 拉取，获取失败则保留兜底 STUN。
 * 文字聊天走服务端 Socket.IO（全员可见），媒体直连 P2P。
 * 拓扑：屏幕共享 = 一对多（共享方分别与每个人直连）。
 */
public class MeetingCore {

    private static final String TAG = "MeetingCore";
    private static final String DEFAULT_SERVER = "https://meet.example";

    /**
     * Every method here is invoked through the main-looper Handler, never directly from socket,
     * HTTP or WebRTC threads.
     */
    public interface Listener {
        void onStatus(String status);
        void onError(String msg);
        void onUsers(int count, List<String> names);
        void onChat(String line);
        void onSharingChanged(boolean sharing);
        void onRemoteVideo(String peerId, VideoTrack track);
        void onRemoteGone(String peerId);
    }

    private static MeetingCore instance;
    /**
     * Creates the instance lazily on first call; synchronized so racing first callers still get
     * the same object.
     */
    public static synchronized MeetingCore get() {
        if (instance == null) instance = new MeetingCore();
        return instance;
    }

    /**
     * Used to hop listener calls and the projection-stop callback onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Context appContext;
    private PeerConnectionFactory factory;
    private EglBase eglBase;
    private Socket socket;
    /**
     * Filled from the join acknowledgement; ensurePeer compares ids against it both to skip this
     * client and to choose the polite side.
     */
    private String selfId = "";
    private String server = DEFAULT_SERVER;
    /**
     * True from a successful join ack until a disconnect or leave; sendChat and the 'sharing'
     * emits do nothing while it is false.
     */
    private boolean joined = false;

    /**
     * One entry per remote member id, created on demand by ensurePeer and dropped by removePeer,
     * connect or leave.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final List<VideoTrack> remoteTracks = new ArrayList<>();

    // 屏幕共享：一个 screenTrack 加到所有 peer
    private ScreenCapturerAndroid capturer;
    private SurfaceTextureHelper captureHelper;
    private VideoSource screenSource;
    /**
     * Non-null from startScreenShare until stopScreenShare nulls it; ensurePeer checks it so
     * members joining mid-share also receive the track.
     */
    private VideoTrack screenTrack;
    private MediaProjection projection;
    private boolean sharing = false;

    private Listener listener;

    /**
     * Starts as the fallback STUN entries and is replaced wholesale when the server list loads;
     * ensurePeer copies it, so existing peers keep the list they were created with.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    public void init(Context ctx) {
        // A non-null appContext marks a finished init, so repeat calls cannot rebuild the factory
        // or append the fallback entries twice.
        if (appContext != null) return;
        // Keeps the application context rather than the caller's, so a passed Activity is not held
        // by this long-lived object.
        appContext = ctx.getApplicationContext();
        server = appContext.getSharedPreferences("meet", Context.MODE_PRIVATE).getString("server", DEFAULT_SERVER);
        eglBase = EglBase.create();

        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
        // Encoder and decoder factories share the same EGL context that startScreenShare gives to
        // the capture SurfaceTextureHelper.
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        // 兜底 STUN（稍后由服务端 ICE 列表覆盖）
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.miwifi.com:3478").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.chat.bilibili.com:3478").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        // The fetch is asynchronous, so any peer created before it finishes is configured with the
        // fallback entries only.
        loadIceServers();
    }

    /**
     * Returns null until init has run.
     */
    public EglBase.Context eglContext() { return eglBase == null ? null : eglBase.getEglBaseContext(); }
    public void setListener(Listener l) { this.listener = l; }
    public boolean isJoined() { return joined; }
    public boolean isSharing() { return sharing; }

    private void status(String s) { main.post(() -> { if (listener != null) listener.onStatus(s); }); }
    /**
     * Logs the message as well, then shows it through the listener on the main thread.
     */
    private void error(String s) { Log.w(TAG, s); main.post(() -> { if (listener != null) listener.onError(s); }); }

    /** 从服务端拉取 ICE 服务器列表（失败则保留兜底 STUN），在后台线程中替换列表。 */
    private void loadIceServers() {
        // Runs on its own thread because the HTTP read blocks; any failure (timeout, bad JSON,
        // wrong element type) is only logged and leaves the current list as it was.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(server + "/api/ice").openConnection();
                // Six-second connect and read limits bound how long the background thread can
                // wait.
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);
                BufferedReader r = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = r.readLine()) != null) sb.append(ln);
                r.close();
                JSONObject o = new JSONObject(sb.toString());
                JSONArray arr = o.optJSONArray("iceServers");
                // A response without an iceServers array keeps the fallback list.
                if (arr == null) return;
                List<PeerConnection.IceServer> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.getJSONObject(i);
                    // urls may be one string or an array; each URL becomes its own IceServer
                    // sharing the entry's credentials, so {urls:["stun:a","turn:b"], username:"u",
                    // credential:"p"} yields two servers, both with u/p.
                    Object u = s.opt("urls");
                    List<String> urls = new ArrayList<>();
                    if (u instanceof JSONArray) {
                        JSONArray ua = (JSONArray) u;
                        for (int j = 0; j < ua.length(); j++) urls.add(ua.getString(j));
                    } else if (u != null) urls.add(String.valueOf(u));
                    for (String url : urls) {
                        PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(url);
                        String user = s.optString("username", "");
                        String cred = s.optString("credential", "");
                        // Empty or missing username and credential are simply not set, which lets
                        // credential-less STUN entries pass through.
                        if (!user.isEmpty()) b.setUsername(user);
                        if (!cred.isEmpty()) b.setPassword(cred);
                        list.add(b.createIceServer());
                    }
                }
                // Only a non-empty result replaces the list; an empty array keeps the fallback
                // entries.
                if (!list.isEmpty()) {
                    synchronized (iceServers) {
                        iceServers.clear();
                        iceServers.addAll(list);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "load ice failed: " + e.getMessage());
            }
        }).start();
    }

    // ===== 连接会议 =====
    public void connect(final String meetingCode, final String displayName) {
        // Does nothing until init has set the context.
        if (appContext == null) return;
        if (socket != null) socket.disconnect();
        // Resets membership state so the new meeting starts with no peers and not joined.
        joined = false;
        for (String id : new ArrayList<>(peers.keySet())) removePeer(id);

        try {
            // WebSocket is tried first with long-polling as fallback; with reconnection on,
            // EVENT_CONNECT can fire again, and the join is re-sent each time.
            IO.Options opts = IO.Options.builder()
                    .setTransports(new String[]{"websocket", "polling"})
                    .setReconnection(true)
                    .build();
            socket = IO.socket(server, opts);

            socket.on(Socket.EVENT_CONNECT, a -> {
                try {
                    JSONObject j = new JSONObject();
                    j.put("code", meetingCode);
                    j.put("name", displayName);
                    // The ack carries ok, selfId, existing peer ids, the user list and chat
                    // history; with ok false only the error text is reported and no state changes.
                    socket.emit("join", j, (Ack) args -> {
                        try {
                            if (args.length == 0) return;
                            JSONObject r = (JSONObject) args[0];
                            if (!r.optBoolean("ok")) {
                                error("加入失败：" + r.optString("error", "未知错误"));
                                return;
                            }
                            // Must be set before the ensurePeer calls below, since selfId decides
                            // both self-skipping and politeness.
                            selfId = r.optString("selfId");
                            joined = true;
                            status("已加入会议 " + meetingCode);
                            // 为现有成员建连
                            JSONArray pp = r.optJSONArray("peers");
                            // Only builds connections for members already present; an offer is
                            // sent here only if a screen share is active, through ensurePeer.
                            if (pp != null) for (int i = 0; i < pp.length(); i++) ensurePeer(pp.getString(i));
                            onUsers(r.optJSONArray("users"));
                            // 历史消息
                            JSONArray msgs = r.optJSONArray("messages");
                            // History goes through the same formatting as live chat events.
                            if (msgs != null) for (int i = 0; i < msgs.length(); i++) emitChat(msgs.getJSONObject(i));
                        } catch (Exception e) { error("加入处理失败：" + e.getMessage()); }
                    });
                } catch (Exception e) { error("加入失败：" + e.getMessage()); }
            });
            socket.on(Socket.EVENT_CONNECT_ERROR, a -> status("连接中…"));
            // joined drops so chat and sharing emits pause, and the peers close, since the server
            // drops this id; after socket.io reconnects, EVENT_CONNECT re-sends the join under a new one.
            socket.on(Socket.EVENT_DISCONNECT, a -> {
                joined = false;
                for (String id : new ArrayList<>(peers.keySet())) removePeer(id);
                status("已断开，正在重连…");
            });

            // A newcomer gets a PeerConnection at once, which also pushes the screen track and an
            // offer to them if sharing.
            socket.on("user-joined", a -> { ensurePeer(((JSONObject) a[0]).optString("id")); status("有人加入了会议"); });
            socket.on("user-left", a -> removePeer(((JSONObject) a[0]).optString("id")));
            socket.on("user-list", a -> onUsers((JSONArray) a[0]));
            socket.on("sys", a -> onChatLine("· " + ((JSONObject) a[0]).optString("text")));
            socket.on("chat", a -> emitChat((JSONObject) a[0]));
            // Each signal has a sender id in from and a data object holding either a description
            // or a candidate.
            socket.on("signal", a -> {
                try {
                    JSONObject msg = (JSONObject) a[0];
                    handleSignal(msg.optString("from"), msg.optJSONObject("data"));
                } catch (Exception e) { Log.w(TAG, "signal error " + e.getMessage()); }
            });

            socket.connect();
            status("连接中…");
        } catch (Exception e) {
            error("无法连接服务器：" + e.getMessage());
        }
    }

    /**
     * Non-object entries are skipped and a missing name gets the default label, so the count
     * passed equals names.size(), not users.length().
     */
    private void onUsers(JSONArray users) {
        if (users == null) return;
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null) names.add(u.optString("name", "成员"));
        }
        main.post(() -> { if (listener != null) listener.onUsers(names.size(), names); });
    }

    private void emitChat(JSONObject m) {
        if (m == null) return;
        String type = m.optString("type", "text");
        String who = m.optString("name", "成员");
        String line;
        // File messages become two lines: sender and file name, then the server base joined
        // directly to the message's relative url.
        if ("file".equals(type)) {
            line = who + "：发送了文件 " + m.optString("fileName") + "\n" + server + m.optString("url");
        } else {
            line = who + "：" + m.optString("text");
        }
        onChatLine(line);
    }

    private void onChatLine(String line) {
        main.post(() -> { if (listener != null) listener.onChat(line); });
    }

    public void sendChat(String text) {
        // Dropped silently unless connected and joined; nothing is shown locally, so the sender's
        // own line appears only if a 'chat' event comes back.
        if (socket == null || !joined) return;
        try {
            JSONObject m = new JSONObject();
            m.put("type", "text");
            m.put("text", text);
            socket.emit("chat", m);
        } catch (Exception ignore) {}
    }

    public void leave() {
        try { if (socket != null) socket.emit("leave"); } catch (Exception ignore) {}
        // Runs while the socket and peers still exist, so its renegotiation offers and the
        // 'sharing' false emit can still go out before everything below is closed.
        stopScreenShare();
        for (Peer p : new ArrayList<>(peers.values())) {
            try { p.pc.close(); } catch (Exception ignore) {}
        }
        peers.clear();
        // off() first, so the disconnect handler cannot report a reconnect after leaving.
        if (socket != null) { socket.off(); socket.disconnect(); socket = null; }
        joined = false;
        // Posted after stopScreenShare's own status, so 已离开 is what stays.
        status("已离开");
    }

    // ===== WebRTC 对端管理 =====
    private static class Peer {
        String id;
        PeerConnection pc;
        /**
         * polite decides who yields on an offer collision; makingOffer is true between createOffer
         * and its result; ignoreOffer records whether the last incoming offer was dropped.
         */
        boolean polite;
        boolean makingOffer;
        boolean ignoreOffer;
    }

    /**
     * Returns the existing peer or builds a new one; null for a null or empty id, the own id, or a
     * factory failure, so callers must check.
     */
    private Peer ensurePeer(final String id) {
        if (id == null || id.isEmpty() || id.equals(selfId)) return null;
        Peer exist = peers.get(id);
        if (exist != null) return exist;

        // Unified Plan is needed for the addTrack/getSenders/removeTrack calls used for sharing;
        // continual gathering keeps producing candidates after network changes.
        PeerConnection.RTCConfiguration cfg;
        synchronized (iceServers) { cfg = new PeerConnection.RTCConfiguration(new ArrayList<>(iceServers)); }
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        PeerConnection pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
            // Each local candidate is relayed at once as {to:id,
            // data:{candidate:{candidate,sdpMid,sdpMLineIndex}}}, the same shape handleSignal
            // parses.
            @Override public void onIceCandidate(IceCandidate cand) {
                try {
                    JSONObject cd = new JSONObject();
                    cd.put("candidate", cand.sdp);
                    cd.put("sdpMid", cand.sdpMid);
                    cd.put("sdpMLineIndex", cand.sdpMLineIndex);
                    JSONObject data = new JSONObject();
                    data.put("candidate", cd);
                    JSONObject msg = new JSONObject();
                    msg.put("to", id);
                    msg.put("data", data);
                    socket.emit("signal", msg);
                } catch (Exception ignore) {}
            }
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                // Only video tracks reach the listener; audio or other tracks are ignored.
                if (receiver != null && receiver.track() instanceof VideoTrack) {
                    final VideoTrack vt = (VideoTrack) receiver.track();
                    synchronized (remoteTracks) { remoteTracks.add(vt); }
                    main.post(() -> { if (listener != null) listener.onRemoteVideo(id, vt); });
                }
            }
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
                if (s == PeerConnection.IceConnectionState.FAILED) status("连接失败，重试中…");
                else if (s == PeerConnection.IceConnectionState.CONNECTED) status("已连接");
            }
            @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
            @Override public void onIceConnectionReceivingChange(boolean b) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
            @Override public void onAddStream(MediaStream s) {}
            @Override public void onRemoveStream(MediaStream s) {}
            @Override public void onDataChannel(DataChannel d) {}
            // Left empty because renegotiation is driven explicitly through offer and
            // renegotiateAll.
            @Override public void onRenegotiationNeeded() {}
        });
        if (pc == null) return null;

        Peer p = new Peer();
        p.id = id;
        p.pc = pc;
        // Ids compare as strings: with selfId "a1" and id "b2", "a1".compareTo("b2") < 0, so this
        // side is polite and the other side, comparing the reverse way, is impolite.
        p.polite = selfId.compareTo(id) < 0;
        peers.put(id, p);

        // 若正在共享，把屏幕轨道加进去
        if (screenTrack != null) {
            try {
                pc.addTrack(screenTrack, Collections.singletonList("screen"));
                offer(p);
            } catch (Exception ignore) {}
        }
        return p;
    }

    private void removePeer(String id) {
        Peer p = peers.remove(id);
        if (p != null) { try { p.pc.close(); } catch (Exception ignore) {} }
        // The listener is told even when no peer existed for the id.
        main.post(() -> { if (listener != null) listener.onRemoteGone(id); });
    }

    private void handleSignal(final String from, JSONObject data) {
        if (from == null || data == null) return;
        // The first signal from an unknown member creates its peer, so signaling does not depend
        // on the join or user-joined events arriving first.
        final Peer peer = ensurePeer(from);
        if (peer == null) return;
        try {
            if (data.has("description")) {
                JSONObject d = data.getJSONObject("description");
                String type = d.optString("type");
                SessionDescription desc = new SessionDescription(
                        "offer".equals(type) ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER,
                        d.optString("sdp"));
                // An incoming offer collides if this side is making its own offer or is not in
                // STABLE, for example after setting a local offer that has not yet been answered.
                boolean collision = "offer".equals(type) && (peer.makingOffer ||
                        peer.pc.signalingState() != PeerConnection.SignalingState.STABLE);
                peer.ignoreOffer = !peer.polite && collision;
                // Only the impolite side drops a colliding offer; the polite side goes on and
                // applies it.
                if (peer.ignoreOffer) return;
                // Answers are applied here as well; failures are only logged by SimpleSdpObserver.
                peer.pc.setRemoteDescription(new SimpleSdpObserver(), desc);
                if ("offer".equals(type)) {
                    peer.pc.createAnswer(new SimpleSdpObserver() {
                        @Override public void onCreateSuccess(SessionDescription ans) {
                            // The answer is set locally and sent back to the same peer id.
                            peer.pc.setLocalDescription(new SimpleSdpObserver(), ans);
                            sendDescription(peer.id, ans);
                        }
                    }, new MediaConstraints());
                }
            } else if (data.has("candidate")) {
                JSONObject c = data.getJSONObject("candidate");
                // The IceCandidate constructor takes sdpMid, line index, then the candidate
                // string, reversing the JSON field order used on send.
                peer.pc.addIceCandidate(new IceCandidate(
                        c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")));
            }
        } catch (Exception e) {
            Log.w(TAG, "handleSignal error " + e.getMessage());
        }
    }

    private void offer(final Peer p) {
        // Stays true until createOffer reports success or failure, so handleSignal can detect
        // collisions in between.
        p.makingOffer = true;
        MediaConstraints mc = new MediaConstraints();
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        // Asks to receive video but not audio, so a peer that is not sharing can still offer and
        // receive the sharer's screen.
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        p.pc.createOffer(new SimpleSdpObserver() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                p.pc.setLocalDescription(new SimpleSdpObserver(), sdp);
                sendDescription(p.id, sdp);
                p.makingOffer = false;
            }
            @Override public void onCreateFailure(String s) { p.makingOffer = false; }
        }, mc);
    }

    private void sendDescription(String to, SessionDescription sdp) {
        try {
            JSONObject d = new JSONObject();
            // Any type other than OFFER is sent as "answer".
            d.put("type", sdp.type == SessionDescription.Type.OFFER ? "offer" : "answer");
            d.put("sdp", sdp.description);
            JSONObject data = new JSONObject();
            data.put("description", d);
            JSONObject msg = new JSONObject();
            msg.put("to", to);
            msg.put("data", data);
            socket.emit("signal", msg);
        } catch (Exception e) { Log.w(TAG, "sendDescription failed " + e.getMessage()); }
    }

    private void renegotiateAll() {
        // Every peer gets a fresh offer, including ones whose senders did not change.
        for (Peer p : new ArrayList<>(peers.values())) offer(p);
    }

    // ===== 屏幕共享 =====
    public void startScreenShare(Intent projectionData) {
        // No-op before init or while a share is already running.
        if (factory == null || sharing) return;
        screenSource = factory.createVideoSource(true);
        captureHelper = SurfaceTextureHelper.create("ScreenCapture", eglBase.getEglBaseContext());
        capturer = new ScreenCapturerAndroid(projectionData, new MediaProjection.Callback() {
            // When the system stops the projection, stopScreenShare is posted to the main thread
            // so the share is torn down as if stopped by the user.
            @Override public void onStop() { main.post(MeetingCore.this::stopScreenShare); }
        });
        capturer.initialize(captureHelper, appContext, screenSource.getCapturerObserver());
        projection = capturer.getMediaProjection();
        // 竖版 720x1280，15 帧
        capturer.startCapture(720, 1280, 15);

        screenTrack = factory.createVideoTrack("screen", screenSource);
        // Only existing peers get the track here; later ones get it in ensurePeer via screenTrack.
        for (Peer p : peers.values()) {
            try { p.pc.addTrack(screenTrack, Collections.singletonList("screen")); } catch (Exception ignore) {}
        }
        sharing = true;
        main.post(() -> { if (listener != null) listener.onSharingChanged(true); });
        status("正在共享手机屏幕");
        if (socket != null && joined) try { socket.emit("sharing", true); } catch (Exception ignore) {}
        // Runs after the track is on every sender so each new offer includes it.
        renegotiateAll();
    }

    public void stopScreenShare() {
        // Returns only when neither flag nor track shows an active share, which makes repeated
        // calls (user stop plus projection callback) harmless.
        if (!sharing && screenTrack == null) return;
        sharing = false;
        for (Peer p : peers.values()) {
            try {
                for (RtpSender s : p.pc.getSenders()) {
                    // Removes only senders carrying the screen track, leaving any other senders in
                    // place; ids compare, since each sender wraps the track in its own object.
                    if (s.track() != null && s.track().id().equals(screenTrack.id())) p.pc.removeTrack(s);
                }
            } catch (Exception ignore) {}
        }
        // Offers go out after the senders are removed and before the track and source are disposed
        // below.
        renegotiateAll();
        try { if (capturer != null) capturer.stopCapture(); } catch (Exception ignore) {}
        try { if (capturer != null) capturer.dispose(); } catch (Exception ignore) {}
        try { if (captureHelper != null) captureHelper.dispose(); } catch (Exception ignore) {}
        try { if (screenTrack != null) screenTrack.dispose(); } catch (Exception ignore) {}
        try { if (screenSource != null) screenSource.dispose(); } catch (Exception ignore) {}
        try { if (projection != null) projection.stop(); } catch (Exception ignore) {}
        // Nulling every field stops ensurePeer from adding a disposed track and lets the guard
        // above end later calls.
        capturer = null; captureHelper = null; screenTrack = null; screenSource = null; projection = null;
        main.post(() -> { if (listener != null) listener.onSharingChanged(false); });
        status("已停止共享");
        if (socket != null && joined) try { socket.emit("sharing", false); } catch (Exception ignore) {}
        // 停止前台服务
        if (appContext != null) try { appContext.stopService(new Intent(appContext, CaptureService.class)); } catch (Exception ignore) {}
    }

    // ===== SdpObserver 简化适配 =====
    /**
     * No-op defaults so callers override only the callback they need; create and set failures
     * are only logged and never reach the listener.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sessionDescription) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String s) { Log.w(TAG, "sdp create failure " + s); }
        @Override public void onSetFailure(String s) { Log.w(TAG, "sdp set failure " + s); }
    }
}
