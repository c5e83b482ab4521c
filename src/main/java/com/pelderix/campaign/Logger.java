/*
 * Always logs under the tag "Campaign" and, unlike CMLog, has no switch; debug output includes
 * every request body.
 */
package com.pelderix.campaign;

import android.util.Log;

class Logger {
   private static final String TAG = "Campaign";

   static void debug(String msg) {
      Log.d(TAG, msg);
   }

   static void error(String msg, Throwable e) {
      Log.e(TAG, msg, e);
   }
}
