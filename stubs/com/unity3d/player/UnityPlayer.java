// Stand-in for Unity's UnityPlayer (Unity, the host, is not rebuilt here). It only logs what
// Unity would receive, under the tag "UnityPlayer"; nothing answers.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    /**
     * Real Unity delivers this to the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
