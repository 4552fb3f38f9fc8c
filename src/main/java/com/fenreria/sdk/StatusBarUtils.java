/*
 * Switches the status bar between dark and light icons and reports the status bar height.
 * setLightStatusBar picks one of three routes by ROM check and API level: the helper for
 * RomUtils.isMiui() devices below API 24, the helper for RomUtils.isMeizu() devices, or the
 * platform light-status-bar flag on API 23 and up. Both vendor helpers reach hidden fields or
 * methods by reflection and report false when a lookup fails. getStatusBarHeight stands apart and
 * reads the platform dimension, with a density-based fallback.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * Sets or clears one vendor bit in the window's layout params and applies them again. It
     * returns true only after setAttributes succeeds, and a null window or any reflection failure
     * gives false.
     */
    public static boolean setMeizuStatusBarDarkIcon(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag is a static field, so it is read with a null receiver. Example: bit
                // 0b0001 on value 0b0100 gives 0b0101 when dark and leaves 0b0100 when clearing.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Changing lp alone does not push the new flags to the window. setAttributes is
                // what applies them.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static boolean setMiuiStatusBarDarkIcon(Activity activity, boolean darkmode) {
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                Class layoutParams = Class
                        .forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams
                        .getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                // setExtraFlags takes a value and a mask. With dark set, the flag is passed as
                // both, which sets the bit. Otherwise value 0 under the same mask clears only that
                // bit.
                Method setExtraFlags = clazz
                        .getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE);
                if (darkmode) {
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);
                }
            } catch (Exception e) {
                // If the class, field or method is missing, the method returns false and skips the
                // decor view step.
                return false;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (darkmode) {
                        // setSystemUiVisibility replaces rather than merges, so any other
                        // visibility flags set on the decor view are dropped here.
                        int flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        activity.getWindow().getDecorView().setSystemUiVisibility(flag);
                    } else {
                        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every visibility flag, not
                        // only the light-status-bar one.
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
                return true;
            } catch (Exception e) {
                // The decor view step does not change the result. Once the extra flags were
                // applied, the method reports true.
                return true;
            }
        }
        // Reached only when the activity has no window.
        return false;

    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the name is not found, which is why the test is > 0.
        int resourceId =
                resources
                        .getIdentifier("status_bar_height", "dimen", "android");
        // 尝试从系统资源中获取值
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        } else {
            // 无法就是用默认值
            int dp;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dp = 24;
            } else {
                dp = 25;
            }
            float density = resources.getDisplayMetrics().density;
            // The value is rounded up to whole pixels. Example: 24dp at density 2.75 is 66.0,
            // giving 66, and 25dp at 1.5 is 37.5, giving 38.
            return (int) Math.ceil(dp * density);
        }
    }

    public static boolean setLightStatusBar(Activity activity, boolean dark) {
        boolean result = false;

        // The order of the checks matters. A device passing RomUtils.isMiui() below API 24 takes
        // the reflection route, while from API 24 it falls through to the later branches.
        if (RomUtils.isMiui() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return setMiuiStatusBarDarkIcon(activity, dark);
        } else if (RomUtils.isMeizu()) {
            return setMeizuStatusBarDarkIcon(activity.getWindow(), dark);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int systemVisibility = decorView.getSystemUiVisibility();
            if (dark) {
                // OR and AND-NOT change only the light-status-bar bit and keep the other flags.
                // Passing dark=true sets the bit, which asks for dark icons on a light bar.
                systemVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                systemVisibility &=
                        ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(systemVisibility);
            result = true;
        }
        // Stays false for devices below API 23 that match neither ROM check.
        return result;
    }
}
