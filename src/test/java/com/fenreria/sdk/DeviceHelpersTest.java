/*
 * Covers small device helpers: StatusBarUtils on a stock and a Meizu build, a FileStorage write
 * and read of one SdkInfo.EasyLogInfo, and DomainUtils.getUrlOrigin.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    @Test
    public void statusBarFollowsTheRomAndFilesKeepTheirObjects() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // On a stock build the call reports success and sets the light-status-bar flag on the
        // decor view.
        assertTrue(StatusBarUtils.setLightStatusBar(activity, true));
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // A Meizu ROM takes its own window flag, which a stock window lacks
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Meizu");
        assertFalse(StatusBarUtils.setLightStatusBar(activity, false));

        SdkInfo.EasyLogInfo saved = new SdkInfo.EasyLogInfo();
        // host is set by reflection, then read back through getHost after a round trip through the
        // file named info.json.
        ReflectionHelpers.setField(saved, "host", "stats.example");
        FileStorage.writeObject(RuntimeEnvironment.getApplication(), "info.json", saved);
        assertEquals("stats.example",
                FileStorage.readObject(RuntimeEnvironment.getApplication(), "info.json", SdkInfo.EasyLogInfo.class).getHost());
    }

    @Test
    public void aUrlsOriginEndsBeforeItsPath() {
        // With no path the URL is its own origin; a port is kept and the path dropped.
        assertEquals("http://m.example", DomainUtils.getUrlOrigin("http://m.example"));
        assertEquals("https://m.example:8443", DomainUtils.getUrlOrigin("https://m.example:8443/landing/page.html"));
    }
}
