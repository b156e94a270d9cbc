// Stand-in for the WebRTC engine's EGL wrapper (a renderer, not rebuilt): it gives a context
// object.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = new int[0];

    interface Context {
    }

    Context getEglBaseContext();

    static EglBase create(Context sharedContext, int[] configAttributes) {
        Context context = sharedContext != null ? sharedContext : new Context() { };
        return () -> context;
    }
}
