/*
 * Sends log output to android.util.Log. The Throwable overload logs at error level under the fixed
 * tag, using toString when the message is null; the other two take the caller's own tag.
 */
package com.selberen.bestcrypt.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with the app's tag.
 */
public final class Logger {
    private static final String TAG = "BestCrypt";

    private Logger() {
    }

    public static void log(Throwable t) {
        Log.e(TAG, t.getMessage() == null ? t.toString() : t.getMessage(), t);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logV(String tag, String message) {
        Log.v(tag, message);
    }
}
