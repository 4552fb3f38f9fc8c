/*
 * Static screen helpers that read the default display's pixel size and check a system string
 * resource to tell whether the device reports a display cutout.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {

    /**
     * Returns {width, height} in pixels; on API 17 and above getRealSize replaces the metrics
     * values with the full display size, which includes the areas taken by system bars.
     */
    public static int[] getScreenSize(Context context) {
        int width = 0;
        int height = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point pt = new Point();
            wm.getDefaultDisplay().getRealSize(pt);
            width = pt.x;
            height = pt.y;
        }
        return new int[] {
            width, height
        };
    }

    // Check "config_mainBuiltInDisplayCutout" string.
    // ("com.android.internal.R.string.config_mainBuiltInDisplayCutout")
    // if not empty, the device has a display cutout.
    public static boolean hasDisplayCutout(Context context) {
        // A missing resource gives id 0 and returns false, and any exception during lookup also
        // counts as no cutout.
        try {
            Resources resources = context.getResources();
            int resId = resources.getIdentifier("config_mainBuiltInDisplayCutout",
                    "string", "android");
            String value = resId > 0 ? resources.getString(resId) : null;
            return !(value == null || TextUtils.isEmpty(value));
        } catch (Exception e) {
            return false;
        }
    }
}
