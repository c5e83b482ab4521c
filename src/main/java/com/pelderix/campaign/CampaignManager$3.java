package com.pelderix.campaign;

import android.text.TextUtils;

import com.aiming.mdt.sdk.util.Constants;
import com.aiming.mdt.sdk.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Runnable that posts the request JSON to the given url and reports the outcome to the callback,
 * which may be null.
 */
class CampaignManager$3 implements Runnable {
   final CampaignManager this$0;
   final JSONObject val$request;
   final CampaignCallback val$callback;
   final String val$url;
   final String val$userAgent;

   CampaignManager$3(CampaignManager manager, JSONObject request, CampaignCallback callback, String url, String userAgent) {
      this.this$0 = manager;
      this.val$request = request;
      this.val$callback = callback;
      this.val$url = url;
      this.val$userAgent = userAgent;
   }

   @Override
   public void run() {
      HttpURLConnection connection = null;
      try {
         // The body is built before any connection is opened, so a null result returns early and
         // the finally block finds no connection.
         byte[] body = ByteCodec.encode(CampaignManager.access$6400(this.val$request.toString().getBytes(Constants.UTF_8)));
         Logger.debug(this.val$request.toString());
         if (body == null) {
            if (this.val$callback != null) {
               this.val$callback.onError("build req data error");
            }
            return;
         }

         connection = (HttpURLConnection)(new URL(this.val$url)).openConnection();
         connection.setDoInput(true);
         connection.setDoOutput(true);
         connection.setUseCaches(false);
         connection.setRequestProperty("Connection", "close");
         connection.setRequestProperty("Content-Type", "application/octet-stream");
         connection.setRequestProperty("User-Agent", this.val$userAgent);
         connection.setConnectTimeout(30000);
         connection.setReadTimeout(60000);
         connection.connect();
         OutputStream outputStream = connection.getOutputStream();
         outputStream.write(body);
         outputStream.flush();
         outputStream.close();

         // Only status 200 is read; any other status falls through to the same "empty campaign"
         // error used for parse and exception failures.
         if (connection.getResponseCode() == 200) {
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream(1024);
            IOUtil.copy(inputStream, responseStream);
            inputStream.close();
            connection.disconnect();
            String campaignData = responseStream.toString("UTF-8");
            if (TextUtils.isEmpty(campaignData)) {
               if (this.val$callback != null) {
                  this.val$callback.onError("empty body");
               }
               return;
            }

            CampaignQueue queue = this.this$0.parseCampaigns(campaignData);
            if (queue != null && queue.getCampaigns().size() > 0) {
               // Only the head of the parsed queue is delivered; remaining campaigns are dropped.
               Campaign campaign = (Campaign)queue.getCampaigns().pop();
               if (campaign != null) {
                  Logger.debug("campaign:" + campaign.toString());
                  if (this.val$callback != null) {
                     this.val$callback.onCampaign(campaign);
                  }
                  return;
               }
            }

            if (this.val$callback != null) {
               this.val$callback.onError("empty campaign");
            }
            return;
         }

         String statusMessage = connection.getResponseCode() + " " + connection.getResponseMessage();
         Logger.debug("cl : " + statusMessage);
         if (this.val$callback != null) {
            this.val$callback.onError("empty campaign");
         }
      } catch (Throwable e) {
         Logger.error("cl error:", e);
         if (this.val$callback != null) {
            this.val$callback.onError("empty campaign");
         }
      } finally {
         // Close the response stream again before releasing the connection
         if (connection != null) {
            try {
               // For error statuses this may throw IOException; it is only printed, so
               // IOUtil.close still runs.
               connection.getInputStream().close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         IOUtil.close(connection);
      }
   }
}
