/*
 * Shares its list rather than copying it, so the pop in CampaignManager removes the head from the
 * queue itself.
 */
package com.pelderix.campaign;

import java.util.LinkedList;

/**
 * The campaigns of one answer, in the answer's order.
 */
class CampaignQueue {
   private final LinkedList<Campaign> campaigns;

   CampaignQueue(LinkedList<Campaign> campaigns) {
      this.campaigns = campaigns;
   }

   LinkedList<Campaign> getCampaigns() {
      return this.campaigns;
   }
}
