/*
 * Forwards tagged messages to android.util.Log at info, error, debug, verbose and warning levels,
 * but only while one static switch is on; it starts off, so each call is dropped until
 * setEnableLogging(true).
 */
package com.lanletra.tofa;

import android.util.Log;

/**
 * Logger to be used by Walmart SDK
 */
class WalmartLogger {

    /**
     * Process-wide switch read by every level method; WalmartSDK.enableDebugging sets it.
     */
    private static boolean sEnableLog = false;

    public static void setEnableLogging(boolean enabled) {
        sEnableLog = enabled;
    }

    public static void i(String tag, String msg) {
        if (sEnableLog) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnableLog) {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sEnableLog) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sEnableLog) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnableLog) {
            Log.w(tag, msg);
        }
    }

}
