/*
 * Wraps android.util.Log for errors and for warnings, which it prefixes with the method name and a
 * colon.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * Writes the app's log lines through android.util.Log.
 */
public final class CCLogger {

    private CCLogger() {
    }

    public static void error(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void warn(final String tag, final String method, final String message) {
        Log.w(tag, method + ": " + message);
    }
}
