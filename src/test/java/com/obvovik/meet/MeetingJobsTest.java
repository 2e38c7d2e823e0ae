/*
 * Drives MainActivity under Robolectric against a Node server process started once for the whole
 * class, with extra meeting members played by Socket.IO clients (Member) that record every event
 * they receive. Each test launches the screen, joins through its views and then waits with until
 * or Member.await. Both poll and idle the main looper, because socket callbacks arrive on other
 * threads and the app's UI work is posted to the main thread. MeetingCore's private fields
 * (instance, peers, selfId, iceServers, socket, capturer) are read and set through reflection.
 * setUp clears the static instance so each test gets a fresh singleton, and tearDown closes the
 * members' sockets and leaves the meeting.
 */
package com.obvovik.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * The meeting screen's jobs through MainActivity, against the server stand-in started here, with
 * a second member played by a plain io.socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {
    /**
     * An offer with one sendrecv video section whose a=msid line ends in track id cam1. The test
     * PeerConnection reports the last word of each a=msid line of a remote description as a new
     * track, so setting this offer gives exactly one remote track, which the tests expect to see
     * as one renderer.
     */
    static final String CAM_SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendrecv\r\na=msid:cam cam1\r\n";
    /**
     * The exact ICE URL list, compared in order with equals, that MeetingCore's iceServers must
     * hold when the /api/ice answer gives no usable servers or no answer arrives.
     */
    static final List<String> FALLBACK = Arrays.asList("stun:stun.miwifi.com:3478",
            "stun:stun.chat.bilibili.com:3478", "stun:stun.l.google.com:19302");
    /**
     * One server process is shared by all tests and destroyed in stopServer.
     */
    static Process server;
    /**
     * Base address of that server, written into the "meet" preferences under "server" before each
     * test.
     */
    static String url;

    /**
     * Every Member made through member(), kept so tearDown can close its socket.
     */
    final List<Member> members = new ArrayList<>();
    /**
     * Every text tvStatus takes, in order, with repeats, collected by the watcher that launch()
     * adds; it is shared across all launches within one test.
     */
    final List<String> statuses = new ArrayList<>();
    Application ctx;
    MainActivity app;

    /**
     * Binding port 0 makes the system pick a free port, which is released before node binds it.
     * ICE_SERVERS supplies the list that serverIceListReplacesFallback expects.
     * redirectErrorStream sends the server's error output into the same stream, so a startup error
     * becomes the assertion message.
     */
    @BeforeClass public static void startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        pb.environment().put("PORT", "" + port);
        pb.environment().put("ICE_SERVERS",
                "[{\"urls\":[\"stun:127.0.0.1:3478\",\"turn:127.0.0.1:3478\"],\"username\":\"u\",\"credential\":\"p\"}]");
        server = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks, so it runs on another thread and get() bounds the wait to 15 seconds
        // instead of hanging when the server prints nothing.
        String first = CompletableFuture.supplyAsync(() -> {
            try { return out.readLine(); } catch (IOException e) { return null; }
        }).get(15, TimeUnit.SECONDS);
        assertTrue("server stand-in: " + first, first != null && first.startsWith("listening"));
        url = "http://127.0.0.1:" + port;
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    @Before public void setUp() throws Exception {
        // A null target makes setField write the static field of MeetingCore.
        setField(null, "instance", null); // a new MeetingCore singleton for each test
        ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the server address is stored before any screen is
        // launched or init runs.
        ctx.getSharedPreferences("meet", 0).edit().putString("server", url).commit();
    }

    @After public void tearDown() {
        for (Member m : members) m.socket.close();
        // Leaving closes the current singleton's connection and peers before the next setUp
        // discards it.
        MeetingCore.get().leave();
    }

    @Test public void openScreenFindsViewsAndLastName() throws Exception {
        launch();
        // Every id declared in R.id must resolve to a view in the launched layout.
        for (Field f : R.id.class.getFields()) assertNotNull(f.getName(), app.findViewById(f.getInt(null)));
        join("小王", "ROOM1");
        // A fresh screen after a join must prefill the last name that was used.
        launch();
        assertEquals("小王", text(R.id.etName));
    }

    /**
     * 阿明 is in the room and has sent a message before the app joins, so the join acknowledgement
     * must carry that history.
     */
    @Test public void joinCleansRoomAndShowsAckAndHistory() throws Exception {
        Member a = member("阿明", "AB12C3");
        a.socket.emit("chat", json("type", "text", "text", "早"));
        a.await("chat", m -> true);
        launch();
        // The text typed here must be gone afterwards, because the next check compares tvChat with
        // the history alone, using equals.
        type(R.id.tvChat, "旧的\n");
        // " ab-12 c3 " must clean to AB12C3, the room 阿明 is in, which the status then names.
        join("小王", " ab-12 c3 ");
        until(() -> text(R.id.tvChat).equals("阿明：早\n"));
        // LinkedHashSet drops repeated status texts while keeping the order in which they first
        // appeared.
        assertEquals(Arrays.asList("连接中…", "已加入会议 AB12C3", "2 人在会议中"),
                new ArrayList<>(new LinkedHashSet<>(statuses)));
        PeerConnection old = pc(a.id);
        join("小王", "ROOM2"); // another meeting closes the old one's peers
        assertEquals(PeerConnection.SignalingState.CLOSED, old.signalingState());
    }

    /**
     * Two bad inputs are rejected on the screen before any connection is made, then a refusal from
     * the server is shown.
     */
    @Test public void joinChecksAndRefusedAck() throws Exception {
        launch();
        type(R.id.etName, " ");
        type(R.id.etRoom, "ROOM2");
        click(R.id.btnJoin);
        assertEquals("先填名字", ShadowToast.getTextOfLatestToast());
        type(R.id.etName, "小王");
        // "a-b-c" cleans to ABC, three characters, so it fails the four-character minimum.
        type(R.id.etRoom, "a-b-c"); // ABC after cleaning
        click(R.id.btnJoin);
        assertEquals("会议号至少 4 位", ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt set a status.
        assertTrue(statuses.isEmpty());
        // Calling connect directly skips the screen's name check, so the empty name reaches the
        // server.
        MeetingCore.get().connect("ROOM2", ""); // the server refuses an empty name
        until(() -> text(R.id.tvStatus).startsWith("加入失败："));
        assertEquals(text(R.id.tvStatus), ShadowToast.getTextOfLatestToast());
        assertFalse(MeetingCore.get().isJoined());
    }

    @Test public void membersComeAndGo() throws Exception {
        Member a = meeting("ROOM3");
        // The join must appear as a system line in the chat and as a member count in the status.
        until(() -> text(R.id.tvChat).contains("· 阿明 加入了会议") && text(R.id.tvStatus).equals("2 人在会议中"));
        assertTrue(statuses.contains("有人加入了会议"));
        PeerConnection old = pc(a.id);
        ((io.socket.engineio.client.Socket) getField(((Socket) getField(MeetingCore.get(), "socket")).io(), "engine"))
                .close(); // the line drops, and socket.io joins again under a new id
        // The reconnected app has a new socket id, learned here from the user-joined event that 阿明
        // receives.
        String appId = ((JSONObject) a.await("user-joined", u -> true)).getString("id");
        // The peer made under the old connection must be closed once the app has rejoined.
        until(() -> MeetingCore.get().isJoined() && old.signalingState() == PeerConnection.SignalingState.CLOSED);
        // An offer to the new id must yield one renderer.
        a.signal(appId, desc("offer", CAM_SDP));
        until(() -> renderers() == 1);
        // Dropping 阿明 must remove its renderer, update the count and post a leave line.
        a.socket.disconnect();
        until(() -> renderers() == 0 && text(R.id.tvStatus).equals("1 人在会议中")
                && text(R.id.tvChat).contains("· 阿明 离开了会议"));
        assertEquals(View.VISIBLE, app.findViewById(R.id.tvPlaceholder).getVisibility());
    }

    @Test public void chatReachesEveryoneAndFilesShowTheirUrl() throws Exception {
        Member a = meeting("ROOM4");
        type(R.id.etChat, "   ");
        click(R.id.btnSend);
        type(R.id.etChat, "你好");
        click(R.id.btnSend);
        // The first chat event 阿明 receives is 你好, which shows the blank message was never sent.
        assertEquals("你好", ((JSONObject) a.await("chat", m -> true)).getString("text")); // blank sent nothing
        until(() -> text(R.id.tvChat).contains("小王：你好"));
        a.socket.emit("chat", json("type", "file", "fileName", "a.pdf", "url", "/files/a.pdf"));
        // A file message carries a server-relative url, shown prefixed with the server address.
        until(() -> text(R.id.tvChat).contains("阿明：发送了文件 a.pdf\n" + url + "/files/a.pdf"));
    }

    @Test public void shareRunsThroughConsentAndServiceToEveryPeer() throws Exception {
        launch();
        click(R.id.btnShare);
        assertEquals("先加入会议再共享", ShadowToast.getTextOfLatestToast());
        join("小王", "ROOM5");
        Member a = member("阿明", "ROOM5");
        until(() -> peers().containsKey(a.id));
        // A cancelled consent starts no service, so share returns null.
        assertNull(share(Activity.RESULT_CANCELED));
        assertEquals("已取消屏幕共享", ShadowToast.getTextOfLatestToast());
        // The notification permission is requested before the consent screen.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        CaptureService svc = share(Activity.RESULT_OK);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("正在共享手机屏幕", n.extras.getString(Notification.EXTRA_TEXT));
        // 阿明's peer receives an offer carrying the screen track.
        a.await("signal", MeetingJobsTest::screenOffer);
        a.await("sys", sys("小王 开始共享屏幕"));
        until(() -> text(R.id.tvStatus).equals("正在共享手机屏幕") && text(R.id.btnShare).equals("停止共享"));
        // A member joining during a share must receive a screen offer as well.
        member("阿红", "ROOM5").await("signal", MeetingJobsTest::screenOffer); // joins mid-share
    }

    @Test public void stopByButtonOrProjectionEndOnce() throws Exception {
        Member a = meeting("ROOM6");
        share(Activity.RESULT_OK);
        a.await("signal", MeetingJobsTest::screenOffer);
        click(R.id.btnShare);
        // After stopping, the renegotiation offer has no a=msid line; the test PeerConnection
        // writes a recvonly section when no track is added.
        a.await("signal", s -> offer(s) != null && !offer(s).contains("a=msid"));
        a.await("sys", sys("小王 停止共享屏幕"));
        // The capture service must have been stopped.
        assertEquals(CaptureService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        until(() -> text(R.id.tvStatus).equals("已停止共享") && text(R.id.btnShare).equals("共享手机屏幕"));

        share(Activity.RESULT_OK);
        a.await("signal", MeetingJobsTest::screenOffer);
        // The projection callback is read from the capturer field of MeetingCore, which gives the
        // test the same onStop the system would call.
        MediaProjection.Callback cb = (MediaProjection.Callback)
                getField(getField(MeetingCore.get(), "capturer"), "mediaProjectionCallback");
        cb.onStop(); // the system ends the projection, and says so twice
        cb.onStop();
        a.await("sys", sys("小王 停止共享屏幕"));
        // Only one stop notice may follow the two onStop calls. The first was consumed by the
        // previous await, so a second one within 500 ms would be found here.
        assertNull(a.await("sys", sys("小王 停止共享屏幕"), 500));
        until(() -> text(R.id.btnShare).equals("共享手机屏幕") && !MeetingCore.get().isSharing());
    }

    @Test public void remoteScreenIsAnsweredAndShown() throws Exception {
        Member a = meeting("ROOM7");
        String appId = a.appId();
        a.signal(appId, desc("offer", CAM_SDP));
        // The answer must come from the app's id as seen by 阿明.
        a.await("signal", s -> description(s, "answer") != null && appId.equals(((JSONObject) s).optString("from")));
        // The app sends the host candidate that follows its local description.
        a.await("signal", s -> ((JSONObject) s).optJSONObject("data").has("candidate"));
        until(() -> renderers() == 1 && app.findViewById(R.id.tvPlaceholder).getVisibility() == View.GONE);
        // A remote candidate completes what the test PeerConnection needs for CONNECTED, both
        // descriptions and a candidate, which the status shows as 已连接.
        a.signal(appId, json("candidate", json("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host",
                "sdpMid", "0", "sdpMLineIndex", 0)));
        until(() -> text(R.id.tvStatus).equals("已连接"));
        // Recreating the activity must leave no renderer in the area read through app.
        app.recreate(); // rotation: the old screen releases its renderers
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, renderers());
    }

    /**
     * Uses selfId ordering to decide politeness. The real appId is kept for addressing, while the
     * compared selfId is swapped.
     */
    @Test public void politeSideAnswersCollidingOfferImpoliteIgnoresIt() throws Exception {
        launch();
        join("小王", "ROOM8");
        MeetingCore core = MeetingCore.get();
        String appId = (String) getField(core, "selfId");
        // An empty Intent is enough for MeetingCore to mark itself as sharing, so each new peer
        // starts with an offer that collides with the member's own offer.
        core.startScreenShare(new Intent()); // every peer made from now on gets an offer
        // The empty string sorts before any id, so the app is the polite side toward 阿明 and must
        // answer its colliding offer.
        setField(core, "selfId", ""); // smaller than any id: polite to the next member
        Member a = member("阿明", "ROOM8");
        a.await("signal", MeetingJobsTest::screenOffer);
        a.signal(appId, desc("offer", CAM_SDP));
        a.await("signal", s -> description(s, "answer") != null);
        // "~" sorts after letters, digits, '-' and '_', so the app is impolite toward 阿红 and must
        // ignore its offer.
        setField(core, "selfId", "~"); // larger than any id: impolite
        Member b = member("阿红", "ROOM8");
        b.await("signal", MeetingJobsTest::screenOffer);
        b.signal(appId, desc("offer", CAM_SDP));
        assertNull(b.await("signal", s -> description(s, "answer") != null, 1000));
        // Only 阿明's answered offer produced a track; 阿红's ignored offer added none.
        assertEquals(1, renderers());
    }

    @Test public void serverIceListReplacesFallback() throws Exception {
        launch();
        until(() -> urls().equals(Arrays.asList("stun:127.0.0.1:3478", "turn:127.0.0.1:3478")));
        // Each server from the ICE_SERVERS list keeps its credentials, which are joined here as
        // username/password.
        for (PeerConnection.IceServer s : ice()) assertEquals("u/p", s.username + "/" + s.password);
    }

    @Test public void iceListFallbacksAndSingleUrl() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body sits in a one-element array so the handler lambda sees each new value the loop
        // sets.
        String[] body = {""};
        Semaphore served = new Semaphore(0);
        http.createContext("/api/ice", ex -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            // Released only after the response is written, so tryAcquire waits for each fetch.
            served.release();
        });
        http.start();
        String ice = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            // Each of these answers, an object without the list, an empty list and text that is
            // not JSON, must leave the fallback list in place.
            for (String b : new String[]{"{}", "{\"iceServers\":[]}", "not json"}) {
                body[0] = b;
                init(ice);
                assertTrue(served.tryAcquire(10, TimeUnit.SECONDS));
                // A fallback result looks the same as no result yet, so there is nothing to poll
                // for; the pause gives the app time to handle the answer.
                Thread.sleep(300);
                assertEquals(b, FALLBACK, urls());
            }
            // urls given as a single string instead of an array must give one server.
            body[0] = "{\"iceServers\":[{\"urls\":\"stun:127.0.0.1:1\"}]}";
            init(ice);
            until(() -> urls().equals(Arrays.asList("stun:127.0.0.1:1")));
            // No username was given, so it stays at the builder's default of "".
            assertEquals("", ice().get(0).username);
        } finally {
            http.stop(0);
        }
        // Nothing listens on port 1, so the fetch fails and the fallback list must remain.
        init("http://127.0.0.1:1"); // nothing answers
        Thread.sleep(500);
        assertEquals(FALLBACK, urls());
    }

    @Test public void leaveEndsShareAndPeers() throws Exception {
        // A received screen and the app's own share are both set up before leaving, so every part
        // of the teardown can be checked.
        Member a = meeting("ROOM10");
        String appId = a.appId();
        a.signal(appId, desc("offer", CAM_SDP));
        until(() -> renderers() == 1);
        share(Activity.RESULT_OK);
        click(R.id.btnLeave);
        // The server must announce the app's departure to 阿明.
        a.await("user-left", u -> appId.equals(((JSONObject) u).optString("id")));
        assertEquals(CaptureService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        // The pause and idle let the app's posted cleanup reach the views before they are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已离开", text(R.id.tvStatus));
        assertEquals(0, renderers());
        assertEquals(View.VISIBLE, app.findViewById(R.id.tvPlaceholder).getVisibility());
        assertEquals("共享手机屏幕", text(R.id.btnShare));
        assertTrue(peers().isEmpty() && !MeetingCore.get().isJoined() && !MeetingCore.get().isSharing());
    }

    // ===== helpers =====
    void launch() {
        // setup() runs the activity through create, start and resume. The watcher is added to this
        // screen's tvStatus, and all launches feed the same statuses list.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) app.findViewById(R.id.tvStatus)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
        });
    }

    /**
     * Starts a fresh singleton on the given server address and initialises it directly, without
     * any screen.
     */
    void init(String server) throws Exception {
        setField(null, "instance", null);
        ctx.getSharedPreferences("meet", 0).edit().putString("server", server).commit();
        MeetingCore.get().init(ctx);
    }

    String text(int id) { return ((TextView) app.findViewById(id)).getText().toString(); }
    void type(int id, String s) { ((TextView) app.findViewById(id)).setText(s); }
    void click(int id) { app.findViewById(id).performClick(); }

    /** The app joined as 小王, with 阿明 in the room and known to it as a peer. */
    Member meeting(String room) throws Exception {
        launch();
        join("小王", room);
        Member a = member("阿明", room);
        // Waits until the app has a peer under 阿明's id, so signals addressed to it reach the app.
        until(() -> peers().containsKey(a.id));
        return a;
    }

    void join(String name, String room) throws Exception {
        type(R.id.etName, name);
        type(R.id.etRoom, room);
        click(R.id.btnJoin);
        // Joining is complete only when MeetingCore reports it and the status shows a member
        // count.
        until(() -> MeetingCore.get().isJoined() && text(R.id.tvStatus).endsWith("人在会议中"));
    }

    /** btnShare, then the permission answer, the consent screen's result and the service start, as the system runs them. */
    CaptureService share(int result) throws Exception {
        // Carries out, in the system's order, what the app asks for after the button press.
        ShadowActivity sa = shadowOf(app);
        click(R.id.btnShare);
        ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
        // When a permission request has been made, it is granted and answered as granted.
        if (asked != null) {
            shadowOf(ctx).grantPermissions(asked.requestedPermissions);
            app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Intent consent = sa.getNextStartedActivityForResult().intent;
        // The consent result carries an Intent only for RESULT_OK; a cancelled result carries
        // null.
        sa.receiveResult(consent, result, result == Activity.RESULT_OK ? new Intent("consent") : null);
        if (result != Activity.RESULT_OK) return null;
        Intent svc = shadowOf(ctx).getNextStartedService();
        assertEquals(CaptureService.class.getName(), svc.getComponent().getClassName());
        // Robolectric does not run started services itself, so the service is built from the app's
        // Intent, created and sent one start command, with flags 0 and start id 1.
        return Robolectric.buildService(CaptureService.class, svc).create().startCommand(0, 1).get();
    }

    int renderers() {
        ViewGroup area = app.findViewById(R.id.videoArea);
        int n = 0;
        // Only direct children of videoArea that are SurfaceViewRenderer are counted; the
        // placeholder and other views are not.
        for (int i = 0; i < area.getChildCount(); i++) if (area.getChildAt(i) instanceof SurfaceViewRenderer) n++;
        return n;
    }

    /**
     * MeetingCore's peers map, keyed by member id; pc then reads the PeerConnection held by one
     * entry.
     */
    Map<?, ?> peers() { return (Map<?, ?>) getField(MeetingCore.get(), "peers"); }
    PeerConnection pc(String id) { return (PeerConnection) getField(peers().get(id), "pc"); }

    @SuppressWarnings("unchecked")
    List<PeerConnection.IceServer> ice() {
        // Copied so that iterating the list does not work on MeetingCore's own list.
        return new ArrayList<>((List<PeerConnection.IceServer>) getField(MeetingCore.get(), "iceServers"));
    }

    List<String> urls() {
        List<String> u = new ArrayList<>();
        for (PeerConnection.IceServer s : ice()) u.add(s.url);
        return u;
    }

    Member member(String name, String room) throws Exception {
        Member m = new Member(name, room);
        members.add(m);
        return m;
    }

    static void until(BooleanSupplier c) throws Exception {
        // Polls every 20 ms for up to 10 seconds. Each round idles the main looper so UI work
        // posted from socket threads runs before the condition is checked again.
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Object getField(Object o, String name) {
        try {
            // A null target reads a static field of MeetingCore; otherwise the field must be
            // declared on the object's own runtime class, since getDeclaredField does not search
            // superclasses.
            Field f = (o == null ? MeetingCore.class : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so callers, including lambdas passed to
            // until, need not declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    static void setField(Object o, String name, Object value) throws Exception {
        // Only fields of MeetingCore can be set; o is null for its static fields.
        Field f = MeetingCore.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            // Arguments alternate key and value, so json("type", "text", "text", "早") gives
            // {"type":"text","text":"早"}. An odd count runs past the array and ends as an
            // AssertionError.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a signal's data, {"description":{"type":…,"sdp":…}}, as the payload that
     * description() reads back.
     */
    static JSONObject desc(String type, String sdp) { return json("description", json("type", type, "sdp", sdp)); }

    /** The SDP of a 'signal' payload's description of that type, or null. */
    static String description(Object signal, String type) {
        JSONObject d = ((JSONObject) signal).optJSONObject("data").optJSONObject("description");
        return d != null && type.equals(d.optString("type")) ? d.optString("sdp") : null;
    }

    static String offer(Object signal) { return description(signal, "offer"); }
    /**
     * Matches the a=msid line the test PeerConnection writes for a sender whose stream id and
     * track id are both "screen".
     */
    static boolean screenOffer(Object signal) { return offer(signal) != null && offer(signal).contains("a=msid:screen screen"); }
    static Predicate<Object> sys(String text) { return s -> text.equals(((JSONObject) s).optString("text")); }

    /** A second member: a plain Socket.IO client that joins a room and records every event it gets. */
    static class Member {
        final Socket socket = IO.socket(java.net.URI.create(url));
        /**
         * Synchronized because socket threads add events while await iterates and removes on the
         * test thread.
         */
        final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
        final JSONObject ack;
        final String id;

        Member(String name, String room) throws Exception {
            // Registered before connect so that no event is missed. As await reads each array,
            // element 0 is the event name and element 1 is its first payload.
            socket.onAnyIncoming(events::add);
            CompletableFuture<JSONObject> joined = new CompletableFuture<>();
            // join is sent on each connect. A CompletableFuture completes only once, so an
            // acknowledgement after a reconnect does not change ack.
            socket.on(Socket.EVENT_CONNECT, a -> socket.emit("join", new Object[]{json("code", room, "name", name)},
                    (Ack) r -> joined.complete((JSONObject) r[0])));
            socket.connect();
            ack = joined.get(10, TimeUnit.SECONDS);
            // selfId in the acknowledgement is this member's id as the server knows it; the app
            // addresses its signals to it.
            id = ack.getString("selfId");
        }

        /** The app's id: the member already in the room when this one joined. */
        String appId() throws Exception { return ack.getJSONArray("peers").getString(0); }

        /**
         * The app receives data as the signal's payload, with the server passing on the recipient
         * id from "to".
         */
        void signal(String to, JSONObject data) { socket.emit("signal", json("to", to, "data", data)); }

        /** The first event of that name, in any order, that p accepts, taken from the rest; null after ms. */
        Object await(String event, Predicate<Object> p, long ms) throws Exception {
            // Polls every 20 ms until ms have passed, idling the main looper so the app's posted
            // work, and what it sends, can run. Events are scanned from the oldest.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (events) {
                    for (Iterator<Object[]> it = events.iterator(); it.hasNext(); ) {
                        Object[] e = it.next();
                        // The matched event is removed, so a second await with the same predicate
                        // needs a second such event, as in the twice-called onStop check.
                        if (e[0].equals(event) && p.test(e[1])) { it.remove(); return e[1]; }
                    }
                }
            }
            return null;
        }

        Object await(String event, Predicate<Object> p) throws Exception {
            Object o = await(event, p, 10000);
            // Waits 10 seconds and fails, naming the event, when nothing matches.
            assertNotNull("no " + event, o);
            return o;
        }
    }
}
