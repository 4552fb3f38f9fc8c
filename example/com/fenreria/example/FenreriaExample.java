package com.fenreria.example;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenreria.sdk.Ad;
import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.R;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.sdk.ads.AdEventListener;
import com.fenreria.sdk.ads.KeyedAdController;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.UrlResolver;
import com.fenreria.sdk.rewardedvideo.RewardedVideoCacheActivity;
import com.fenreria.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example: a host app, run under Robolectric, using the SDK against the stand-in ad server.
 * Run it with {@code mvn -q test -Dtest=FenreriaExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FenreriaExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer("demo-app", "demo-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The host app's Application.onCreate
            AdSdkManager.init(app, "demo-app", "demo-secret");
            MainLooper.idleUntil(AdSdkManager::isInitialized);
            SdkInfo info = AdSdkManager.getInstance().getSdkInfo();
            System.out.println("SDK initialized: " + AdSdkManager.isInitialized());
            System.out.println("  publisher: " + info.getPublisherName() + ", uid: " + info.getUid()
                    + ", publisher flag: " + AppInfo.publisherFlag);
            System.out.println("  stats endpoint: " + info.getEasyLogInfo().getScheme() + "://"
                    + info.getEasyLogInfo().getHost() + info.getEasyLogInfo().getPath());

            rewardedVideo(server, app);

            // The same start with a wrong secret
            AdSdkManager.init(app, "demo-app", "not-the-secret");
            MainLooper.idleUntil(() -> refusal() != null);
            System.out.println("Started with a wrong secret: initialized " + AdSdkManager.isInitialized()
                    + ", " + refusal());
        } finally {
            server.stop();
        }
    }

    /**
     * A rewarded video: the host loads it ({@code pause()}), shows it ({@code load(entryId)}), and the user watches
     * the player screen, taps its button and closes it.
     */
    private static void rewardedVideo(StandInServer server, Application app) {
        List<String> heard = new ArrayList<>();
        KeyedAdController rewarded = KeyedAdController.getInstance("reward-main");
        rewarded.setListener(new AdEventListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                heard.add("onAdLoaded");
            }

            @Override
            public void onAdLoadFailed(Ad ad, AdError error) {
                heard.add("onAdLoadFailed " + error);
            }

            @Override
            public void onAdShown(Ad ad) {
                heard.add("onAdShown");
            }

            @Override
            public void onAdShowFailed(Ad ad, AdError error) {
                heard.add("onAdShowFailed " + error);
            }

            @Override
            public void onAdClicked(Ad ad) {
                heard.add("onAdClicked");
            }

            @Override
            public void onAdClosed(Ad ad) {
                heard.add("onAdClosed");
            }
        });
        rewarded.pause();
        MainLooper.idleUntil(() -> !heard.isEmpty());
        System.out.println("Rewarded video: " + heard + ", ready: " + rewarded.isReady());

        rewarded.load("level-3");
        Activity screen = Robolectric.buildActivity(RewardedVideoCacheActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowVideoView player = Shadows.shadowOf((VideoView) screen.findViewById(R.id.video_view));
        System.out.println("  player screen: " + player.getVideoURIString() + ", title \""
                + ((TextView) screen.findViewById(R.id.tv_title)).getText() + "\"");
        player.getOnPreparedListener().onPrepared(null);
        screen.findViewById(R.id.btn_action).performClick();
        player.getOnCompletionListener().onCompletion(null);
        screen.findViewById(R.id.btn_close).performClick();
        MainLooper.idleUntil(() -> heard.size() == 4 && server.trackingHits().size() == 3);
        System.out.println("  listener heard: " + heard + ", ready: " + rewarded.isReady());
        System.out.println("  tracking hits: " + server.trackingHits());
    }

    private static String refusal() {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("init failed"))
                .map(item -> item.msg).findFirst().orElse(null);
    }
}
