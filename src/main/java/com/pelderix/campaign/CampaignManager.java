/*
 * Sends a JSON request to a campaign server and hands back the first campaign of the answer.
 * loadCampaign queues a LoadCampaignTask on the manager's single worker thread, so one manager's
 * requests run one at a time, in submission order. The task turns the request into UTF-8 bytes,
 * gzips them and Base64-encodes them, posts the result, reads a 200 answer and parses it with
 * parseCampaigns into a CampaignQueue. It then reports the head campaign or an error string to the
 * callback. No state is shared between tasks beyond the executor.
 */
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
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests campaigns from a campaign server.
 */
public class CampaignManager {
   /**
    * One worker per manager: every new CampaignManager gets its own thread, so tasks of different
    * managers can run in parallel.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor();

   /**
    * Posts the request to the url on the manager's own background thread; the first campaign of
    * the answer, or an error, goes to the callback.
    */
   public void loadCampaign(String url, JSONObject request, String userAgent, CampaignCallback callback) {
      // Returns at once. The request is serialized only when the task runs, so changes made to the
      // JSONObject before then are what gets sent.
      this.executor.execute(new LoadCampaignTask(request, callback, url, userAgent));
   }

   /**
    * Parses an answer of the form {"campaigns":[{...},{...}]}; null when the text is not that JSON.
    */
   CampaignQueue parseCampaigns(String data) {
      try {
         // JSONException comes from the constructor when the text is not JSON, for example "not
         // json", and from getJSONArray when the key is missing or is not an array.
         // {"campaigns":[]} gives an empty queue, not null.
         JSONArray array = new JSONObject(data).getJSONArray("campaigns");
         LinkedList<Campaign> campaigns = new LinkedList<>();
         for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, so a single non-object
            // element makes the whole answer null.
            campaigns.add(new Campaign(array.getJSONObject(i)));
         }
         return new CampaignQueue(campaigns);
      } catch (JSONException e) {
         return null;
      }
   }

   /**
    * Gzips the request bytes; null when that fails.
    */
   static byte[] gzip(byte[] data) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         GZIPOutputStream gzip = new GZIPOutputStream(out);
         gzip.write(data);
         // close, not flush, writes the gzip trailer; reading out before this would give a stream
         // without its trailer.
         gzip.close();
         return out.toByteArray();
      } catch (Exception e) {
         // Exception also covers runtime failures; the caller turns this null into "build req data
         // error".
         return null;
      }
   }

   /**
    * Runnable that posts the request JSON to the given url and reports the outcome to the callback,
    * which may be null.
    */
   private class LoadCampaignTask implements Runnable {
      final JSONObject request;
      final CampaignCallback callback;
      final String url;
      final String userAgent;

      LoadCampaignTask(JSONObject request, CampaignCallback callback, String url, String userAgent) {
         this.request = request;
         this.callback = callback;
         this.url = url;
         this.userAgent = userAgent;
      }

      @Override
      public void run() {
         HttpURLConnection connection = null;
         try {
            // The body is built before any connection is opened, so a null result returns early and
            // the finally block finds no connection.
            byte[] body = ByteCodec.encode(gzip(this.request.toString().getBytes(Constants.UTF_8)));
            // Logs the plain JSON, not the encoded body, and runs even when encoding failed.
            Logger.debug(this.request.toString());
            if (body == null) {
               if (this.callback != null) {
                  this.callback.onError("build req data error");
               }
               return;
            }

            // A malformed or null url throws here, and a non-HTTP scheme fails the cast. Both end
            // in the Throwable catch as "empty campaign".
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setDoInput(true);
            // doOutput switches HttpURLConnection's default GET to POST; CampaignManagerTest
            // asserts that method together with the Content-Type below.
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("User-Agent", this.userAgent);
            // 30 s to connect and 60 s per read. A timeout throws SocketTimeoutException, which
            // the catch reports as "empty campaign".
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body);
            outputStream.flush();
            // The body is complete before getResponseCode, which sends the request and waits for
            // the status line.
            outputStream.close();

            // Only status 200 is read; any other status falls through to the same "empty campaign"
            // error used for parse and exception failures.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
               InputStream inputStream = connection.getInputStream();
               ByteArrayOutputStream responseStream = new ByteArrayOutputStream(1024);
               IOUtil.copy(inputStream, responseStream);
               inputStream.close();
               // Disconnecting here leaves connection non-null, so the finally block still runs
               // both of its steps on it.
               connection.disconnect();
               // Decoded as UTF-8 whatever charset the answer's headers name.
               String campaignData = responseStream.toString("UTF-8");
               // isEmpty is true for null and for a zero-length body. A 200 with no body gives
               // "empty body", kept apart from "empty campaign".
               if (TextUtils.isEmpty(campaignData)) {
                  if (this.callback != null) {
                     this.callback.onError("empty body");
                  }
                  return;
               }

               // Both a null queue (not JSON, no campaigns array) and an empty array such as
               // {"campaigns":[]} fall through to "empty campaign".
               CampaignQueue queue = parseCampaigns(campaignData);
               if (queue != null && queue.getCampaigns().size() > 0) {
                  // Only the head of the parsed queue is delivered; remaining campaigns are dropped.
                  Campaign campaign = queue.getCampaigns().pop();
                  if (campaign != null) {
                     Logger.debug("campaign:" + campaign.toString());
                     if (this.callback != null) {
                        // An exception thrown by onCampaign is caught by the Throwable catch,
                        // which then calls onError("empty campaign"), so one callback can receive
                        // both calls.
                        this.callback.onCampaign(campaign);
                     }
                     return;
                  }
               }

               if (this.callback != null) {
                  this.callback.onError("empty campaign");
               }
               return;
            }

            // Example: a 500 answer whose body holds a valid campaign still reports "empty
            // campaign", because bodies of non-200 answers are never read.
            Logger.debug("cl : " + connection.getResponseCode() + " " + connection.getResponseMessage());
            if (this.callback != null) {
               this.callback.onError("empty campaign");
            }
         } catch (Throwable e) {
            Logger.error("cl error:", e);
            if (this.callback != null) {
               this.callback.onError("empty campaign");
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
            // Runs on every path, including 200 answers that already disconnected above.
            IOUtil.close(connection);
         }
      }
   }
}
