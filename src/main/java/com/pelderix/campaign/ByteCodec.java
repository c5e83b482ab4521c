/*
 * Null passes through unchanged, so CampaignManager needs one null check after gzip and encoding.
 */
package com.pelderix.campaign;

import android.util.Base64;

/**
 * Transfer encoding of the request body: Base64 without line breaks.
 */
class ByteCodec {
   static byte[] encode(byte[] data) {
      return data == null ? null : Base64.encode(data, Base64.NO_WRAP);
   }
}
