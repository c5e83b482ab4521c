/*
 * Hands work to the main thread from any calling thread; postDelayed always queues the runnable on
 * the main looper, so it never runs inline, even when called from the main thread.
 */
package com.ixvotec.base.util;

import android.os.Handler;
import android.os.Looper;

public class RuntimeCheck {

    /**
     * Posts the runnable to the main looper, to run after the delay.
     */
    public static void runOnMainThread(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
