// Small working replacement for outside SDK code that no registry serves: the charset name that
// CampaignManager encodes its request with.
package com.aiming.mdt.sdk.util;

public class Constants {
    public static final String UTF_8 = "UTF-8";
}
