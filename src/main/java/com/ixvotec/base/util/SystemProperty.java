/*
 * Answers whether ad-test mode is on by reading a system property on every call. Nothing is
 * cached, so a changed property counts from the next call onward.
 */
package com.ixvotec.base.util;

import android.content.Context;

public class SystemProperty {
    /** Turned on with: adb shell setprop debug.ixvotec.adtest 1 */
    private static final String KEY_AD_TEST = "debug.ixvotec.adtest";

    /**
     * The ad-test switch: true when the system property {@link #KEY_AD_TEST} is "1". An app reads
     * android.os.SystemProperties by reflection, since it is hidden from the SDK.
     */
    public static boolean isOpenAdTest(Context context) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // The target is invoked with null because SystemProperties.get is static; only an
            // exact "1" string turns the switch on, and any other value counts as off.
            Object value = systemProperties.getMethod("get", String.class).invoke(null, KEY_AD_TEST);
            return "1".equals(value);
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or a blocked method, also reads as
            // switch off rather than failing the caller.
            return false;
        }
    }
}
