/*
 * Holds one answer object as given, with no validation; toString gives its JSON text, which
 * callers log and print.
 */
package com.pelderix.campaign;

import org.json.JSONObject;

/**
 * One campaign: one JSON object of the server's answer.
 */
public class Campaign {
   private final JSONObject json;

   Campaign(JSONObject json) {
      this.json = json;
   }

   @Override
   public String toString() {
      return this.json.toString();
   }
}
