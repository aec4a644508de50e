/*
 * Writes debug and error messages to logcat under one tag, but only while debug is true.
 * NTAnalytics.setDebug sets the flag, which is off by default.
 */
package cn.nt.lib.analytics;

import android.util.Log;

public class Logger {
    public static boolean debug = false;

    public static void log(String message) {
        if (debug) {
            Log.d("NTAnalytics", message);
        }
    }

    public static void logError(String message, Throwable tr) {
        if (debug) {
            Log.e("NTAnalytics", message, tr);
        }
    }
}
