/*
 * Drives the rewarded video SDK under Robolectric against a local HTTPS server (StandInServer)
 * that is started fresh for each test. The SDK finds that server through a system property. Each
 * test initialises AdSdkManager, drives KeyedAdController or VideoAdManager, and advances the main
 * looper with MainLooper.idleUntil until the listener's log or the server's records reach the
 * expected state. The field heard refers to the same list as AdEventLog.heard, so assertions read
 * the strings the SDK's events append there.
 */
package com.fenreria.sdk.rewardedvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenreria.sdk.Ad;
import com.fenreria.sdk.AdSessionState;
import com.fenreria.sdk.AdvertDownloader;
import com.fenreria.sdk.AssetCache;
import com.fenreria.sdk.ExpiringWordList;
import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.R;
import com.fenreria.sdk.ads.AdEventLog;
import com.fenreria.sdk.ads.KeyedAdController;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.sdk.core.cache.AdLoadListener;
import com.fenreria.sdk.core.cache.CachedAd;
import com.fenreria.sdk.core.cache.Cancelable;
import com.fenreria.sdk.core.cache.PreloadListener;
import com.fenreria.sdk.core.cache.VideoAdManager;
import com.fenreria.sdk.core.cache.VideoAdReceiver;
import com.fenreria.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    /**
     * A new server per test, so its session counter starts again and the first ad answered in a
     * test carries sid-1.
     */
    private StandInServer server;
    private Application app;
    private final AdEventLog listener = new AdEventLog();
    private final List<String> heard = listener.heard;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("app-key", "app-secret").start();
        // Set before any AdSdkManager.init, so the SDK's requests go to this server's port.
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aLoadStartedBeforeTheSdkIsUpShowsThePlayerScreenWhoseEventsReachTheListener() {
        AdSdkManager.init(app, "app-key", "app-secret");
        KeyedAdController controller = KeyedAdController.getInstance("reward-main");
        controller.setListener(listener);
        controller.pause();
        // init returns before initialisation finishes, so the load above was requested while the
        // SDK was not yet up.
        assertFalse(AdSdkManager.isInitialized());

        // Runs queued main-thread work until the first event arrives, which needs both init and
        // the pending load to complete.
        MainLooper.idleUntil(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("loaded"), heard);
        assertTrue(controller.isReady());
        // The cache is keyed by the video's server url, and a length over 1000 bytes shows that an
        // encoded video was stored rather than an empty body.
        File video = AssetCache.getInstance(app).getFile(server.url("/rewarded/media/forest.mp4"));
        assertNotNull(video);
        assertTrue(video.length() > 1000);

        // With the ad loaded, load(...) shows it, and its argument is the entry id that later
        // appears in the click link and the tracking urls.
        controller.load("entry-7");
        // The show registers a VideoAdReceiver with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps cannot reach it.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(registered ->
                registered.broadcastReceiver instanceof VideoAdReceiver
                        && registered.flags == Context.RECEIVER_NOT_EXPORTED));
        // The player screen is started through the application, so its intent is read from the
        // app's shadow and the activity is built from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        RewardedVideoCacheActivity activity =
                Robolectric.buildActivity(RewardedVideoCacheActivity.class, intent).setup().get();
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        // The player plays the cached local file, not the remote url.
        assertEquals(Uri.fromFile(video).toString(), player.getVideoURIString());
        assertEquals("Forest Run", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Play now", ((TextView) activity.findViewById(R.id.btn_action)).getText().toString());

        // A duration of 3000 ms shows as a countdown of 3 once the player reports it is prepared,
        // and the shown event follows.
        player.setDuration(3000);
        player.getOnPreparedListener().onPrepared(null);
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_countdown)).getText().toString());
        MainLooper.idleUntil(() -> heard.size() == 2);

        // Registers an activity that accepts https VIEW intents, so the click's intent resolves in
        // Robolectric's package manager.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        activity.findViewById(R.id.btn_action).performClick();
        // The click opens the ad's link with entry=entry-7 appended.
        assertEquals("https://games.example/forest-run?entry=entry-7",
                shadowOf(activity).getNextStartedActivity().getDataString());
        MainLooper.idleUntil(() -> heard.size() == 3);

        // Completion comes before close, so the close button ends a video that has finished
        // playing.
        player.getOnCompletionListener().onCompletion(null);
        activity.findViewById(R.id.btn_close).performClick();
        MainLooper.idleUntil(() -> heard.size() == 4);
        assertEquals(Arrays.asList("loaded", "shown", "clicked", "closed"), heard);
        assertTrue(activity.isFinishing());
        // The shown ad is used up, so the controller is not ready until another load.
        assertFalse(controller.isReady());
        // Each of the four listener events was also sent as a broadcast limited to this app's
        // package.
        List<Intent> events = shadowOf(app).getBroadcastIntents();
        assertEquals(4, events.size());
        for (Intent event : events) {
            assertEquals(app.getPackageName(), event.getPackage());
        }

        // The trackers served with the ad hold XB_ENTRY_ID as the entry, so this query checks that
        // the SDK put the id given to load in its place. sid-1 is the first ad this server
        // answered and rv-801 is its creative.
        String query = "?sid=sid-1&crid=rv-801&entry=entry-7";
        // Tracking hits are recorded on server threads, so the looper is idled until all three are
        // there, in any order.
        MainLooper.idleUntil(() -> server.trackingHits().size() == 3);
        assertTrue(server.trackingHits().containsAll(
                Arrays.asList("/track/entry" + query, "/track/imp" + query, "/track/click" + query)));
    }

    @Test
    public void showingBeforeALoadAnEmptyPlacementAndAMissingVideoAreReportedToTheListener() {
        AdSdkManager.init(app, "app-key", "app-secret");
        MainLooper.idleUntil(AdSdkManager::isInitialized);

        KeyedAdController notLoaded = KeyedAdController.getInstance("reward-main");
        notLoaded.setListener(listener);
        // Without a prior load, load(...) fails at once with 5003, and no idling is needed before
        // the check.
        notLoaded.load("entry-1");
        assertEquals(Arrays.asList("show failed 5003 Ad is not loaded."), heard);

        KeyedAdController empty = KeyedAdController.getInstance("reward-none");
        empty.setListener(listener);
        // reward-none has no ads, so the server answers code 2001 "no data", which the SDK reports
        // as the load failure.
        empty.pause();
        MainLooper.idleUntil(() -> heard.size() == 2);
        assertEquals("load failed 2001 no data", heard.get(1));

        KeyedAdController retired = KeyedAdController.getInstance("reward-retired");
        retired.setListener(listener);
        // The ad of reward-retired names a video whose download answers 404, which is reported as
        // 5008 and leaves nothing ready.
        retired.pause();
        MainLooper.idleUntil(() -> heard.size() == 3);
        assertEquals("load failed 5008 Video download error.", heard.get(2));
        assertFalse(retired.isReady());
    }

    @Test
    public void aLoadThatTheSdkCannotStartTimesOutOnTheMainThread() {
        // A wrong secret makes the server refuse each signed API request with code 1002, so
        // initialisation never completes.
        AdSdkManager.init(app, "app-key", "wrong-secret");
        KeyedAdController controller = KeyedAdController.getInstance("reward-main");
        controller.setListener(listener);
        controller.pause();

        // Moves the main looper's clock on by 120 s so that the load timeout can fire, and the
        // timeout is the only event heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(Arrays.asList("load failed 5002 Load timeout."), heard);
    }

    @Test
    public void preloadFillsTheCacheAndALaterLoadIsServedFromIt() {
        AdSdkManager.init(app, "app-key", "app-secret");
        MainLooper.idleUntil(AdSdkManager::isInitialized);
        // The manager is built directly rather than through a controller, with a
        // RewardedVideoLoader that sends the ad and preload requests seen below.
        VideoAdManager manager = new VideoAdManager(new RewardedVideoLoader(), new AdSessionState(1, 1, 0));
        List<CachedAd> loaded = new ArrayList<>();
        AdLoadListener loadListener = new AdLoadListener() {
            @Override
            public void onSuccess(CachedAd cad) {
                loaded.add(cad);
            }

            @Override
            public void onFailure(AdError error) {
                // Any load failure fails the test at the point the SDK reports it.
                throw new AssertionError(error.toString());
            }
        };

        // The first load fetches an ad and then asks for the placement's videos to cache, in that
        // order.
        manager.loadAd("reward-level", loadListener);
        String preloaded = server.url("/rewarded/media/meadow.mp4");
        // Waits both for the cache entry and for the end of its download, so the file is complete
        // before the second load.
        MainLooper.idleUntil(() -> AssetCache.getInstance(app).getFile(preloaded) != null
                && !AdvertDownloader.getInstance().isDownloading(preloaded));
        assertEquals(1, loaded.size());
        assertEquals(Arrays.asList("ad reward-level", "preload reward-level"),
                server.rewardedVideoRequests().subList(0, 2));

        // This load should be answered through cached_ad from the cached video, not by a new ad
        // request.
        manager.loadAd("reward-level", loadListener);
        MainLooper.idleUntil(() -> {
            // Each poll also advances the main looper's clock by one second, which lets delayed
            // tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return loaded.size() == 2;
        });
        List<String> requests = server.rewardedVideoRequests();
        assertEquals("cached_ad reward-level", requests.get(requests.size() - 1));
        // Index 0 is the first load's ad request, and no other ad request may follow it.
        assertFalse(requests.subList(1, requests.size()).contains("ad reward-level"));
        assertEquals("rv-1003", loaded.get(1).getAd().getCrid());
    }

    @Test
    public void preloadQueuesNoMoreVideosThanTheCacheMayHold() {
        AdSdkManager.init(app, "app-key", "app-secret");
        MainLooper.idleUntil(AdSdkManager::isInitialized);
        // A one-element array, so that the anonymous listener can set a flag the test then reads.
        boolean[] preloaded = {false};
        // the stand-in lists both videos of the placement; the manager's limit of one video stands
        RewardedVideoLoader loader = new RewardedVideoLoader() {
            @Override
            public Cancelable preload(String key, PreloadListener listener) {
                return super.preload(key, new PreloadListener() {
                    @Override
                    public void onPreloaded(AdSessionState sessionState, List<ExpiringWordList> words) {
                        // The server lists both of the placement's videos.
                        assertEquals(2, words.size());
                        listener.onPreloaded(null, words);
                        // Set after the call, so the flag turns true only once the manager has
                        // handled the list.
                        preloaded[0] = true;
                    }

                    @Override
                    public void onFailure(AdError error) {
                        listener.onFailure(error);
                    }
                });
            }
        };
        VideoAdManager manager = new VideoAdManager(loader, new AdSessionState(1, 1, 0));
        manager.loadAd("reward-main", new AdLoadListener() {
            @Override
            public void onSuccess(CachedAd cad) {
            }

            @Override
            public void onFailure(AdError error) {
                throw new AssertionError(error.toString());
            }
        });

        MainLooper.idleUntil(() -> preloaded[0]);
        String second = server.url("/rewarded/media/harbour.mp4");
        // The second video is neither queued nor cached, so only one of the two listed videos was
        // taken.
        assertFalse(AdvertDownloader.getInstance().isDownloading(second));
        assertNull(AssetCache.getInstance(app).getFile(second));
    }
}
