/*
 * Runs a host app through the SDK under Robolectric against a local StandInServer. Setting
 * UrlResolver.HOST_PROPERTY before the first init makes the SDK's requests go to that server. It
 * then walks through a rewarded video, image loading, a banner, a refused start, a landing page
 * with its script bridge and store link, an offline page visited twice, and a stats upload. Most
 * steps only queue work on the main looper, so the code waits with MainLooper.idleUntil for
 * something it can see (a drawable, a tracking hit, a log line, a file listing) before printing
 * it. The order matters: later waits count hits, logs and files left by the earlier steps.
 */
package com.fenreria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenreria.sdk.AdActivityView;
import com.fenreria.sdk.ConfigApi;
import com.fenreria.sdk.GifDrawable;
import com.fenreria.sdk.ImageLoaderFactory;
import com.fenreria.sdk.IoUtils;
import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.R;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.sdk.a.BannerView;
import com.fenreria.sdk.ads.AdEventLog;
import com.fenreria.sdk.ads.KeyedAdController;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.sdk.core.activity.ResultActivity;
import com.fenreria.sdk.rewardedvideo.RewardedVideoCacheActivity;
import com.fenreria.stub.StandInServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The README's example: a host app, run under Robolectric, using the SDK against the stand-in ad server.
 * Run it with {@code mvn -q test -Dtest=FenreriaExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FenreriaExample {

    @Test
    public void run() throws Exception {
        // The app id and secret given here are the ones the server accepts; the later init with a
        // different secret is refused for that reason.
        StandInServer server = new StandInServer("demo-app", "demo-secret").start();
        // Set before AdSdkManager.init, so the property is already in place when init runs.
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The host app's Application.onCreate
            AdSdkManager.init(app, "demo-app", "demo-secret");
            // Queued main-looper work runs until init reports done; reading getSdkInfo earlier
            // could find the manager not yet initialized.
            MainLooper.idleUntil(AdSdkManager::isInitialized);
            SdkInfo info = AdSdkManager.getInstance().getSdkInfo();
            System.out.println("SDK initialized: " + AdSdkManager.isInitialized());
            System.out.println("  publisher: " + info.getPublisherName() + ", uid: " + info.getUid()
                    + ", publisher flag: " + AppInfo.publisherFlag);
            System.out.println("  stats endpoint: " + info.getEasyLogInfo().getScheme() + "://"
                    + info.getEasyLogInfo().getHost() + info.getEasyLogInfo().getPath());

            // The host app's activity (Robolectric marks its window visible, as a device's screen)
            System.setProperty("robolectric.areWindowsMarkedVisible", "true");
            // The visibility property is set just before building, so the window is marked
            // visible; setup() then takes the activity through create, start and resume.
            ActivityController<ResultActivity> hostScreen = Robolectric.buildActivity(ResultActivity.class).setup();
            ResultActivity host = hostScreen.get();

            // Runs before the banner because rewardedVideo waits for exactly three tracking hits,
            // and a banner impression recorded on the same server first would change that count.
            rewardedVideo(server, app);

            // Image loading: a PNG into an ImageView, scaled down to fit 100x100, and an animated GIF started
            ImageView pngView = new ImageView(host);
            ImageView gifView = new ImageView(host);
            // A 300x150 image fitted into 100x100 while keeping its shape scales by min(100/300,
            // 100/150) = 1/3, which gives 100x50.
            ImageLoaderFactory.create(host).load(server.url("/media/red.png?w=300&h=150")).setWidth(100)
                    .setHeight(100).loadInto(pngView);
            ImageLoaderFactory.create(host).load(server.url("/media/blue.gif")).loadInto(gifView);
            // Both loads finish asynchronously, so the wait covers both drawables before either is
            // cast.
            MainLooper.idleUntil(() -> pngView.getDrawable() != null && gifView.getDrawable() != null);
            // The casts expect the PNG as a BitmapDrawable and the GIF as a GifDrawable; any other
            // drawable type throws ClassCastException here.
            Bitmap png = ((BitmapDrawable) pngView.getDrawable()).getBitmap();
            GifDrawable gif = (GifDrawable) gifView.getDrawable();
            System.out.println("Image loaded: 300x150 PNG shown at " + png.getWidth() + "x" + png.getHeight()
                    + "; GIF started: " + gif.getIntrinsicWidth() + "x" + gif.getIntrinsicHeight() + ", "
                    + gif.getFrameCount() + " frames");

            // A banner in the host activity
            BannerView banner = new BannerView(host, "banner-home");
            // The banner becomes the content view before load(), so it sits in the activity's
            // visible window.
            host.setContentView(banner);
            banner.load();
            // The impression hit that carries the placement id "banner-home" is the sign that the
            // banner has loaded and shown.
            MainLooper.idleUntil(() -> server.trackingHits().stream().anyMatch(hit -> hit.contains("banner-home")));
            // The image is the first child of the media container, and its drawable can arrive
            // after the tracking hit, hence the second wait.
            ImageView media = (ImageView) ((ViewGroup) banner.findViewById(R.id.mediaview)).getChildAt(0);
            MainLooper.idleUntil(() -> media.getDrawable() != null);
            Bitmap image = ((BitmapDrawable) media.getDrawable()).getBitmap();
            System.out.println("Banner loaded: " + banner.isReady() + ", title: " + text(banner, R.id.tv_title)
                    + ", body: " + text(banner, R.id.tv_body) + ", button: " + text(banner, R.id.btn_action)
                    + ", image: " + image.getWidth() + "x" + image.getHeight());
            System.out.println("  impression tracked: " + server.trackingHits().stream()
                    .filter(hit -> hit.contains("banner-home")).collect(Collectors.toList()));
            banner.destroy();

            // The same start with a wrong secret
            AdSdkManager.init(app, "demo-app", "not-the-secret");
            // A refused start shows only as a log line beginning "init failed", which refusal()
            // looks for.
            MainLooper.idleUntil(() -> refusal() != null);
            System.out.println("Started with a wrong secret: initialized " + AdSdkManager.isInitialized()
                    + ", " + refusal());

            // An ad's landing page in the SDK's web view, inside the host activity
            AdActivityView landing = new AdActivityView(host);
            landing.attach(host, null, null);
            landing.startLoad(server.url("/landing/ad-1.html"));
            System.out.println("Landing page " + landing.getUrl());
            // what the page's script sends: xblocal.jsbridge(JSON.stringify({method: 'getSupportJsb', ...}))
            Object bridge = shadowOf(landing).getJavascriptInterface("xblocal");
            Method jsbridge = bridge.getClass().getMethod("jsbridge", String.class);
            jsbridge.setAccessible(true);
            // The JSON matches what the page sends. "onJsb" names the script function the answer
            // is addressed to, and getLastLoadedUrl then shows the load carrying that answer.
            jsbridge.invoke(bridge, "{\"method\":\"getSupportJsb\",\"params\":{},\"callback\":\"onJsb\"}");
            System.out.println("  getSupportJsb, its callback: " + shadowOf(landing).getLastLoadedUrl());
            // the page's store link, with a store app on the device
            ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
            // Registers a store activity that takes ACTION_VIEW intents for market: URIs in the
            // default category, so the store link resolves to it.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
            IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
            market.addCategory(Intent.CATEGORY_DEFAULT);
            market.addDataScheme("market");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
            // Calls the WebViewClient directly, as the web view would when the page navigates.
            shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, "market://details?id=com.example.game");
            // Taken from the host's shadow, because the intent is started from the host activity.
            Intent opened = shadowOf(host).getNextStartedActivity();
            System.out.println("  market link handed to " + opened.getPackage() + ": " + opened.getDataString());

            // An offline landing page visited twice: cached with its resources the first time, from the cache then
            for (int visit = 1; visit <= 2; visit++) {
                AdActivityView offline = new AdActivityView(host);
                offline.allowPermission();
                offline.attach(host, null, null);
                offline.startLoad(server.url("/offline/page.html"));
                StringBuilder answers = new StringBuilder();
                for (String file : new String[]{"page.html", "style.css", "app.js", "logo.png", "bg.png"}) {
                    // Each resource is asked for as the web view would ask. A null answer means
                    // the SDK leaves the request to the network, so that file is not listed.
                    WebResourceResponse answer = shadowOf(offline).getWebViewClient()
                            .shouldInterceptRequest(offline, server.url("/offline/" + file));
                    if (answer != null) {
                        // The response's stream is closed after its bytes are counted.
                        try (InputStream in = answer.getData()) {
                            answers.append(" ").append(file).append(" (").append(answer.getMimeType()).append(", ")
                                    .append(IoUtils.readBytes(in).length).append(" bytes)");
                        }
                    }
                }
                // bg.png is the last file in the list, so this waits for the resource caching to
                // finish before the next visit begins.
                MainLooper.idleUntil(() -> ConfigApi.getInstance(app).isInterceptable(server.url("/offline/bg.png")));
                System.out.println("Offline page, visit " + visit + ", answered by the SDK:" + answers);
                System.out.println("  the stand-in's answers so far: " + server.offlineRequests());
            }

            // Stats: the events of the runs above (the refused start's too) go to the stand-in once the SDK knows
            // its stats url; the stand-in refuses this upload, the events are kept and go when the app goes to the
            // background
            File stats = new File(app.getFilesDir(), "Stats");
            // With stats refused, the upload gets a 503 and the events stay as files in the
            // "Stats" directory.
            server.refuseStats(true);
            // Initializing again with the accepted secret gives the SDK its stats url, which
            // starts the upload of the events kept so far.
            AdSdkManager.init(app, "demo-app", "demo-secret");
            // Waits for the failure log and for no ".lock" file in the listing, so the kept files
            // are printed after the attempt has released them. Arrays.toString of a null listing
            // gives "null", so a missing directory does not throw here.
            MainLooper.idleUntil(() -> logged("upload failed: 503") && !Arrays.toString(stats.list()).contains(".lock"));
            System.out.println("Stats upload refused, kept: " + Arrays.toString(stats.list()));
            server.refuseStats(false);
            // Pausing and stopping the host activity puts the app in the background, which sends
            // the kept events.
            hostScreen.pause().stop();
            // An empty directory means every kept event file has been sent.
            MainLooper.idleUntil(() -> stats.list().length == 0);
            // Each upload maps module names under "productItemsMap" to arrays of events, and each
            // event carries "event" and "data" strings.
            for (JsonObject upload : server.statsUploads()) {
                for (Map.Entry<String, JsonElement> module : upload.getAsJsonObject("productItemsMap").entrySet()) {
                    for (JsonElement event : module.getValue().getAsJsonArray()) {
                        System.out.println("Stats received: " + module.getKey() + " "
                                + event.getAsJsonObject().get("event").getAsString() + " "
                                + event.getAsJsonObject().get("data").getAsString());
                    }
                }
            }
        } finally {
            // Stops the server even when a step throws or a wait fails.
            server.stop();
        }
    }

    /**
     * Matches a substring against every message Robolectric has captured since the run began, not
     * just recent ones.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * A rewarded video: the host loads it ({@code pause()}), shows it ({@code load(entryId)}), and the user watches
     * the player screen, taps its button and closes it.
     */
    private static void rewardedVideo(StandInServer server, Application app) {
        // Callbacks land in the heard list. The list is read live through this reference while the
        // waits run.
        AdEventLog listener = new AdEventLog();
        List<String> heard = listener.heard;
        KeyedAdController rewarded = KeyedAdController.getInstance("reward-main");
        rewarded.setListener(listener);
        rewarded.pause();
        // The first callback reports how the load came out.
        MainLooper.idleUntil(() -> !heard.isEmpty());
        System.out.println("Rewarded video: " + heard + ", ready: " + rewarded.isReady());

        // Showing the ad starts the player activity. Robolectric only records that intent, so it
        // is taken from the application's shadow and built into a real activity.
        rewarded.load("level-3");
        ActivityController<RewardedVideoCacheActivity> screenController = Robolectric.buildActivity(
                RewardedVideoCacheActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity screen = screenController.get();
        // The shadow gives access to the player's listeners, so preparation and completion can be
        // fired by hand.
        ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.video_view));
        System.out.println("  player screen: " + player.getVideoURIString() + ", title \""
                + ((TextView) screen.findViewById(R.id.tv_title)).getText() + "\"");
        // Fired in a viewer's order: the video is prepared, the action button is clicked, playback
        // completes, then the screen is closed. The MediaPlayer argument is null, so these
        // listeners must not use it.
        player.getOnPreparedListener().onPrepared(null);
        screen.findViewById(R.id.btn_action).performClick();
        player.getOnCompletionListener().onCompletion(null);
        screen.findViewById(R.id.btn_close).performClick();
        screenController.pause().stop();
        // Four callbacks in all (the load's plus three) and three tracking hits mark the end of
        // the session.
        MainLooper.idleUntil(() -> heard.size() == 4 && server.trackingHits().size() == 3);
        System.out.println("  listener heard: " + heard + ", ready: " + rewarded.isReady());
        System.out.println("  tracking hits: " + server.trackingHits());
    }

    /**
     * The view is cast to TextView, which also covers the action button, since Button extends
     * TextView.
     */
    private static CharSequence text(BannerView banner, int id) {
        return ((TextView) banner.findViewById(id)).getText();
    }

    /**
     * Returns the first captured message that starts with "init failed", or null while there is
     * none yet.
     */
    private static String refusal() {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("init failed"))
                .map(item -> item.msg).findFirst().orElse(null);
    }
}
