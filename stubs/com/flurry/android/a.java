package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent, which no registry serves. It keeps the names that the
 * app calls and sends nothing anywhere: starting a session only tells the listener.
 */
public final class a {
    /** Told when the analytics session starts. */
    public interface SessionListener {
        void onSessionStart();
    }

    private a() { }

    /** Takes the app's version name; nothing is reported, so it is not kept. */
    public static void a(String versionName) { }

    /** Starts the session with the settings of a_2: the listener, if any, is told at once. */
    public static void a(SessionListener listener, boolean logEnabled, int logLevel, Object d, Object e,
            Object f, Object g, Object h, Context context, String apiKey) {
        if (listener != null) {
            listener.onSessionStart();
        }
    }

    /** The settings that the app fills in before it starts the session. */
    public static class a_2 {
        public static SessionListener a;
        public boolean b;
        public int c;
        public Object d, e, f, g, h;
    }
}
