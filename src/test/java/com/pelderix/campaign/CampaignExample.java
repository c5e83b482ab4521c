/*
 * Runs one real request through CampaignManager and prints its outcome. load is also the helper
 * CampaignManagerTest uses: it turns the asynchronous callback into a return value by waiting for
 * the first result.
 */
package com.pelderix.campaign;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Asks a campaign server for a campaign, as a caller of CampaignManager does, and prints the
 * answer. Not run by plain mvn test:
 * mvn -q test -Dtest=CampaignExample -Dcampaign.url=http://127.0.0.1:PORT/ -Dcampaign.request='{"placement":"main"}'
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignExample {
   @Test
   public void loadCampaign() throws Exception {
      // With no campaign.url property the url is null, which ends as "error: empty campaign"; a
      // missing request property defaults to "{}".
      System.out.println(load(System.getProperty("campaign.url"), System.getProperty("campaign.request", "{}"), "CampaignExample/1.0"));
   }

   /** Asks a new CampaignManager for a campaign; "campaign: ..." or "error: ...", null on no answer. */
   static String load(String url, String request, String userAgent) throws Exception {
      // A thread-safe hand-off, because the callback runs on CampaignManager's worker thread.
      final BlockingQueue<String> result = new LinkedBlockingQueue<>();
      // A new manager per call, so each load gets its own worker thread.
      new CampaignManager().loadCampaign(url, new JSONObject(request), userAgent, new CampaignCallback() {
         @Override
         public void onCampaign(Campaign campaign) {
            result.add("campaign: " + campaign);
         }

         @Override
         public void onError(String error) {
            result.add("error: " + error);
         }
      });
      // Only the first outcome is returned. Connect (30 s) plus read (60 s) can outlast this 60 s
      // wait, which then returns null.
      return result.poll(60, TimeUnit.SECONDS);
   }
}
