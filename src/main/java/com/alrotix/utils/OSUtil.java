/*
 * Detects MIUI through a system property read by reflection and Flyme through the build display
 * string.
 */
package com.alrotix.utils;

import android.os.Build;
import android.text.TextUtils;

/** Tells the vendor ROMs apart by the system properties they set. */
public class OSUtil {
    /** MIUI sets ro.miui.ui.version.name (e.g. "V12"). */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getProperty("ro.miui.ui.version.name"));
    }

    /** Flyme names itself in the display id, ro.build.display.id. */
    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.contains("Flyme");
    }

    /**
     * Reads a hidden platform property through reflection; any failure, including a missing class
     * or method, gives null, which isMiui counts as not MIUI.
     */
    private static String getProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
