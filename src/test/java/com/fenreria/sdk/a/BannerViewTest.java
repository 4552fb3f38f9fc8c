/*
 * Tests BannerView against a StandInServer once the SDK has finished initializing. banner attaches
 * a view to the activity, loads a placement and waits for either load outcome, recording the
 * listener's events. text and image read the rendered ad, and hit looks for tracking requests the
 * server received. The tests cover a shown and clicked ad, a video cover, two failing placements
 * and the refresh timer.
 */
package com.fenreria.sdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.R;
import com.fenreria.sdk.ads.AdEventLog;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    private StandInServer server;
    private Activity activity;
    private final AdEventLog listener = new AdEventLog();
    private final List<String> events = listener.heard;

    @Before
    public void start() throws Exception {
        server = new StandInServer("app-key", "app-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "app-secret");
        MainLooper.idleUntil(AdSdkManager::isInitialized);
        // The Robolectric window visibility setting is turned on before the activity is built.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private BannerView banner(String placementId) {
        BannerView banner = new BannerView(activity, placementId);
        banner.setAdListener(listener);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        activity.addContentView(banner, new ViewGroup.LayoutParams(-1, -2));
        banner.load();
        // The wait ends on success or failure, so failing placements use the same helper.
        MainLooper.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("loaded") || e.startsWith("load failed")));
        return banner;
    }

    private static String text(View banner, int id) {
        TextView view = banner.findViewById(id);
        // Any visibility other than VISIBLE, INVISIBLE included, reads as "(gone)".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(gone)";
    }

    private static BitmapDrawable image(View banner) {
        // The image is the media view's first child, and its drawable arrives after the load,
        // hence the wait.
        ImageView image = (ImageView) ((ViewGroup) banner.findViewById(R.id.mediaview)).getChildAt(0);
        MainLooper.idleUntil(() -> image.getDrawable() != null);
        return (BitmapDrawable) image.getDrawable();
    }

    private boolean hit(String path) {
        // Hits are matched by prefix, so a request may carry more query parameters after the path.
        return server.trackingHits().stream().anyMatch(h -> h.startsWith(path));
    }

    @Test
    public void aBannerShowsTheAdCountsItsImpressionAndOpensItsLinkOnAClick() {
        // A browser activity with an https VIEW filter is registered so the click's intent has an
        // activity to start.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        BannerView banner = banner("banner-home");
        assertTrue(banner.isReady());
        // "shown" follows "loaded" without any call from the test, because the banner is already
        // attached.
        assertEquals(List.of("loaded", "shown"), events);
        assertEquals("Fresh figs, delivered", text(banner, R.id.tv_title));
        assertEquals("Order by noon, eat them tonight.", text(banner, R.id.tv_body));
        assertEquals("Order now", text(banner, R.id.btn_action));
        // The image bitmap is 192 pixels wide.
        assertEquals(192, image(banner).getBitmap().getWidth());
        MainLooper.idleUntil(() -> hit("/track/imp?placement=banner-home"));

        banner.findViewById(R.id.btn_action).performClick();
        assertEquals(List.of("loaded", "shown", "clicked"), events);
        MainLooper.idleUntil(() -> hit("/track/click?placement=banner-home"));
        // The click starts the activity with the ad's link as its data.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://figs.example/offer", opened.getDataString());
    }

    @Test
    public void aVideoAdWithoutBodyShowsItsCoverAndHidesTheBody() {
        BannerView banner = banner("banner-video");
        assertEquals("The harbour at dawn", text(banner, R.id.tv_title));
        assertEquals("(gone)", text(banner, R.id.tv_body));
        // The cover bitmap is 160 pixels wide.
        assertEquals(160, image(banner).getBitmap().getWidth());
    }

    @Test
    public void aPlacementWithoutAnAdOrWithAnAdWithoutItsImageFails() {
        BannerView none = banner("banner-none");
        // A placement with no ad fails with 2001 "no data" and leaves the banner with no children.
        assertEquals(List.of("load failed 2001 no data"), events);
        assertFalse(none.isReady());
        assertEquals(0, none.getChildCount());

        events.clear();
        assertFalse(banner("banner-no-image").isReady());
        // A placement whose ad has no image fails with -1 "invalid ad".
        assertEquals(List.of("load failed -1 invalid ad"), events);
    }

    @Test
    public void aShownBannerRefreshesEvery30SecondsAndAHiddenOneDoesNot() throws Exception {
        BannerView banner = banner("banner-home");
        // Advancing the main looper 30 seconds brings a second load, and the ad is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MainLooper.idleUntil(() -> Collections.frequency(events, "loaded") == 2);
        assertEquals(List.of("loaded", "shown", "loaded", "shown"), events);

        banner.setVisibility(View.GONE);
        // Hidden, the banner stays at two loads even after 90 seconds. The real one-second sleep
        // and the idle give any load on another thread time to post back before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Collections.frequency(events, "loaded"));

        banner.setVisibility(View.VISIBLE);
        // Made visible again, 30 more seconds bring the third load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MainLooper.idleUntil(() -> Collections.frequency(events, "loaded") == 3);
    }
}
