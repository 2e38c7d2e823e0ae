/* Stand-in for WebRTC's EglBase: no GL here; its context is only a token. */
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
}
