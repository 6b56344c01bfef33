package com.evvemex.sdk.common;

import android.util.Log;

/**
 * Logcat logger under one tag. Debug lines are written only when debug is set; errors always.
 */
public final class EmlLogger {
    private final String tag;
    private final boolean debug;

    private EmlLogger(String tag, boolean debug) {
        this.tag = tag;
        this.debug = debug;
    }

    public static EmlLogger build(String tag, boolean debug) {
        return new EmlLogger(tag, debug);
    }

    public boolean isDebug() {
        return debug;
    }

    public void d(String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
