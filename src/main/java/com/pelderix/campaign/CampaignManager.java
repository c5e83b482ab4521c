package com.pelderix.campaign;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests campaigns from a campaign server. Named inner classes only: javac would name anonymous
 * ones CampaignManager$1, $2, $3, and the request task already stands as CampaignManager$3.
 */
public class CampaignManager {
   private final ExecutorService executor = Executors.newSingleThreadExecutor();

   /**
    * Posts the request to the url on the manager's own background thread; the first campaign of
    * the answer, or an error, goes to the callback.
    */
   public void loadCampaign(String url, JSONObject request, String userAgent, CampaignCallback callback) {
      this.executor.execute(new CampaignManager$3(this, request, callback, url, userAgent));
   }

   /**
    * Parses an answer of the form {"campaigns":[{...},{...}]}; null when the text is not that JSON.
    */
   CampaignQueue parseCampaigns(String data) {
      try {
         JSONArray array = new JSONObject(data).getJSONArray("campaigns");
         LinkedList<Campaign> campaigns = new LinkedList<>();
         for (int i = 0; i < array.length(); i++) {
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
   static byte[] access$6400(byte[] data) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         GZIPOutputStream gzip = new GZIPOutputStream(out);
         gzip.write(data);
         gzip.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }
}
