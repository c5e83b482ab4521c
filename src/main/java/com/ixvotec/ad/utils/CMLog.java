/*
 * Debug output is gated by one process-wide static switch: it starts off, setDebugModel flips it
 * for every caller, and d drops messages while it is off.
 */
package com.ixvotec.ad.utils;

import android.util.Log;

/**
 * Debug log that writes to android.util.Log only while the debug model is on.
 */
public class CMLog {
    private static boolean sDebugModel = false;

    public static void setDebugModel(boolean debugModel) {
        sDebugModel = debugModel;
    }

    public static void d(String tag, String msg) {
        if (sDebugModel) {
            Log.d(tag, msg);
        }
    }
}
