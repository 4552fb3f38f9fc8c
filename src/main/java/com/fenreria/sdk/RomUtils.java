/*
 * Tells the device's maker from Build fields; Meizu is also recognised by a Flyme display build
 * string.
 */
package com.fenreria.sdk;

import android.os.Build;

public class RomUtils {

    public static boolean isMiui() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER)
                || (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme"));
    }
}
