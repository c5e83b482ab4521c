// Stand-in for the ad service's mediation test suite (no registry here serves it). It only logs
// the app id that it was launched with, under the tag "MediationTestSuite".
package com.google.android.ads.mediationtestsuite;

import android.content.Context;
import android.util.Log;

public class MediationTestSuite {
    private static final String TAG = "MediationTestSuite";

    /**
     * The real launch opens the test suite's screen.
     */
    public static void launch(Context context, String appId) {
        Log.i(TAG, "launch " + appId);
    }
}
