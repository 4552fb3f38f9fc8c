/*
 * Detects whether the device shows an on-screen navigation bar. hasNavigationBarOrKey first checks
 * manufacturer-specific system settings on API 17 and above, and otherwise falls back to
 * hasNavigationBar, which compares the usable and real display heights, or on older versions
 * infers soft keys from missing hardware keys.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class NavigationBarUtil {
  /**
   * 檢查是否有虛擬按鍵
   */
  public static boolean hasNavigationBar(Activity activity){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
      Display d = activity.getWindowManager().getDefaultDisplay();

      Point realDisplaySize = new Point();
      Point displaySize = new Point();
      // 1. display size, 2. real display size
      d.getSize(displaySize);
      d.getRealSize(realDisplaySize);

      int realHeight = realDisplaySize.y;
      int displayHeight = displaySize.y;

      // For example, a real height of 1920 against a usable height of 1794 differs, so this
      // returns true.
      return realHeight != displayHeight;
    }
    else{
      boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
      boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

      // True only when the device reports neither a permanent menu key nor a back key.
      return !hasMenuKey && !hasBackKey;
    }
  }

  /**
   * 判斷是有虛擬按鍵
   * 判斷是否開啟Nav Bar功能.
   * 判斷是否重新定義手勢
   */
  public static boolean hasNavigationBarOrKey(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
      if ("xiaomi".equalsIgnoreCase(manufacturer)) {
        // 小米機型可以關閉底部導航
        if (Settings.Global.getInt(activity.getContentResolver(), "force_fsg_nav_bar", 0) != 0) {
          // A nonzero flag returns false without running the display-size check.
          return false;
        }
      } else if ("vivo".equalsIgnoreCase(manufacturer)) {
        // VIVO 機型開啟手勢導航時視為有導航欄
        if (Settings.Secure.getInt(activity.getContentResolver(), "navigation_gesture_on", 0) != 0) {
          return true;
        }
      }
    }
    // Reached whenever no vendor setting decided the result, including all versions below API 17.
    return hasNavigationBar(activity);
  }
}
