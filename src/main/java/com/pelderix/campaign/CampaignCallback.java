/*
 * CampaignManager calls these on its own worker thread, never on the caller's or the main thread.
 */
package com.pelderix.campaign;

/**
 * Receives the outcome of a campaign request: the first campaign, or an error message.
 */
public interface CampaignCallback {
   void onCampaign(Campaign campaign);

   void onError(String error);
}
