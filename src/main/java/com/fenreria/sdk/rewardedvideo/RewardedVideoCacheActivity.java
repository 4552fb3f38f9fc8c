/*
 * Plays one rewarded video from an intent built by createIntent. The ad travels as JSON in an
 * extra and is rebuilt with the same Gson, and the video plays from the cached file uri. Each
 * prepare starts playback, but the shown broadcast, impressions and begin stats are sent only on
 * the first one. A countdown ticks once a second while the ad has one. The error and close paths
 * also finish the screen.
 */
package com.fenreria.sdk.rewardedvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdObjectTypeAdapter;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.R;
import com.fenreria.sdk.RewardVideoClick;
import com.fenreria.sdk.RewardVideoFinish;
import com.fenreria.sdk.RewardVideoPlayBeginEvent;
import com.fenreria.sdk.StatsEvent;
import com.fenreria.sdk.StatsManager;
import com.fenreria.sdk.core.IntentLauncher;
import com.fenreria.sdk.core.UrlTracker;
import com.fenreria.sdk.core.cache.VideoAdReceiver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The rewarded video player screen: plays the ad's cached video, shows the ad's texts and countdown where it has
 * them and a close control, and reports shown, completed, clicked, closed or failed through {@link VideoAdReceiver}.
 */
public class RewardedVideoCacheActivity extends Activity {

    /**
     * onCreate reads each of these keys back; the cache file uri is used only as the video source.
     */
    private static final String EXTRA_PLACE = "com.fenreria.sdk.rewardedvideo.extra_place";
    private static final String EXTRA_SOURCE = "com.fenreria.sdk.rewardedvideo.extra_source";
    private static final String EXTRA_VIDEO_URL = "com.fenreria.sdk.rewardedvideo.extra_video_url";
    private static final String EXTRA_CACHE_FILE_URI = "com.fenreria.sdk.rewardedvideo.extra_cache_file_uri";
    private static final String EXTRA_AD = "com.fenreria.sdk.rewardedvideo.extra_ad";

    /**
     * The link's open type that opens its url as a deep link; the others open it in the browser
     */
    private static final int OPEN_TYPE_DEEPLINK = 2;

    /**
     * The ad goes as its JSON, which keeps its assets and {@code AdType} object
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(AdvertData.class, new AdObjectTypeAdapter())
            .create();

    /**
     * countdown is a single Runnable instance, so removeCallbacks cancels exactly the ticks posted
     * on this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable countdown = this::updateCountdown;
    private String place;
    /**
     * source and place, together with the ad's crid and sid, go into every stats event this screen
     * logs.
     */
    private String source;
    /**
     * Passed with every VideoAdReceiver broadcast.
     */
    private String videoUrl;
    private AdvertData ad;
    private VideoView videoView;
    private TextView countdownView;
    private boolean hasCountdown;
    /**
     * Set on the first prepare, so the show reporting runs once even if the video is prepared
     * again.
     */
    private boolean started;

    public static Intent createIntent(Context context, String place, String source, String shape, String videoUrl,
                                      String cacheFileUri, String coverUrl, int type, AdvertData ad) {
        Intent intent = new Intent(context, RewardedVideoCacheActivity.class);
        intent.putExtra(EXTRA_PLACE, place);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        intent.putExtra(EXTRA_CACHE_FILE_URI, cacheFileUri);
        // The ad is serialized with the same Gson that onCreate later uses to parse it back.
        intent.putExtra(EXTRA_AD, gson.toJson(ad, AdvertData.class));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fenreria_rewarded_video);

        Intent intent = getIntent();
        place = intent.getStringExtra(EXTRA_PLACE);
        source = intent.getStringExtra(EXTRA_SOURCE);
        videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
        ad = gson.fromJson(intent.getStringExtra(EXTRA_AD), AdvertData.class);

        // Missing texts hide their views through showText. The countdown runs only when the ad has
        // a time count asset.
        AdAsset.Text title = RewardedVideoLoader.asset(ad, RewardedVideoLoader.ASSET_TITLE, AdAsset.Text.class);
        AdAsset.Text desc = RewardedVideoLoader.asset(ad, RewardedVideoLoader.ASSET_DESC, AdAsset.Text.class);
        AdAsset.Button button = RewardedVideoLoader.asset(ad, RewardedVideoLoader.ASSET_BUTTON, AdAsset.Button.class);
        showText(R.id.tv_title, title != null ? title.getText() : null);
        showText(R.id.tv_desc, desc != null ? desc.getText() : null);
        showText(R.id.btn_action, button != null ? button.getText() : null);
        hasCountdown = RewardedVideoLoader.asset(ad, RewardedVideoLoader.ASSET_TIME_COUNT,
                AdAsset.TimeCount.class) != null;
        countdownView = findViewById(R.id.tv_countdown);

        findViewById(R.id.ll_banner).setOnClickListener(v -> onAdClick(RewardVideoClick.ClickPlace.BBANNER));
        findViewById(R.id.btn_action).setOnClickListener(v -> onAdClick(RewardVideoClick.ClickPlace.BBANNERBUTTON));
        findViewById(R.id.btn_close).setOnClickListener(v -> close());

        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(mp -> onPlayBegin());
        videoView.setOnCompletionListener(mp -> onPlayCompleted());
        videoView.setOnErrorListener((mp, what, extra) -> onPlayError(what));
        // Nothing plays until the prepared listener calls onPlayBegin, which starts the video.
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_CACHE_FILE_URI)));
    }

    private void showText(int id, String text) {
        TextView view = findViewById(id);
        // A null or empty text hides the view; otherwise only the text is set, and the view keeps
        // the visibility from its layout.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    private void onPlayBegin() {
        // start runs on every prepare, while the reporting below is guarded by started.
        videoView.start();
        if (started) {
            return;
        }
        started = true;
        VideoAdReceiver.broadcastShowed(this, ad, videoUrl);
        if (ad.getImpTrackers() != null) {
            for (AdvertData.AdImpTracker imp : ad.getImpTrackers()) {
                UrlTracker.getInstance().track(imp.getUrls());
            }
        }
        StatsManager.logEvents(new StatsEvent[]{new RewardVideoPlayBeginEvent(source, ad.getCrid(), place, ad.getSid())});
        // Starts the countdown loop, which reposts itself every second.
        updateCountdown();
    }

    /**
     * Shows the seconds of the video still to play, where the ad has a countdown
     */
    private void updateCountdown() {
        if (!hasCountdown) {
            return;
        }
        int remaining = videoView.getDuration() - videoView.getCurrentPosition();
        // Rounds the remaining milliseconds up to whole seconds. At a duration of 15000 and a
        // position of 14001, the remaining 999 ms shows as 1. A remainder of 0 shows 0, and a
        // negative one is clamped to 0.
        countdownView.setText(String.valueOf(Math.max(0, (remaining + 999) / 1000)));
        // The loop never stops by itself; completion, error, close and onDestroy remove it.
        handler.postDelayed(countdown, 1000);
    }

    private void onPlayCompleted() {
        handler.removeCallbacks(countdown);
        countdownView.setVisibility(View.GONE);
        VideoAdReceiver.broadcastShowCompleted(this, ad, videoUrl);
        // Duration is reported in whole seconds, truncated: 15500 ms gives 15.
        StatsManager.logEvents(new StatsEvent[]{new RewardVideoFinish(source, ad.getCrid(),
                videoView.getDuration() / 1000, place, ad.getSid())});
    }

    private boolean onPlayError(int what) {
        handler.removeCallbacks(countdown);
        VideoAdReceiver.broadcastShowError(this, ad, videoUrl, RewardedVideoError.VIDEO_UNAVAILABLE.getCode(),
                "Video play error: " + what);
        VideoAdReceiver.setShowing(false);
        finish();
        // Returning true marks the error as handled, so VideoView neither shows its own error
        // dialog nor calls the completion listener, and no completion is reported.
        return true;
    }

    private void onAdClick(RewardVideoClick.ClickPlace clickPlace) {
        VideoAdReceiver.broadcastClick(this, ad, videoUrl);
        UrlTracker.getInstance().track(ad.getClickTrackers());
        // The click position is the playback position in milliseconds.
        StatsManager.logEvents(new StatsEvent[]{new RewardVideoClick(clickPlace, source,
                videoView.getCurrentPosition(), ad.getCrid(), place, ad.getSid())});

        // The click trackers and stats above are sent even when the ad has no link to open.
        AdObject.Link link = ad.getAdObject() != null ? ad.getAdObject().getLink() : null;
        if (link == null) {
            return;
        }
        // A market url takes priority and opens the store, with the plain url as the browser
        // fallback. Open type 2 opens the url as a deep link with no fallback. Anything else goes
        // to the browser, which refuses urls that are not network urls.
        if (!TextUtils.isEmpty(link.getMarketUrl())) {
            IntentLauncher.launchMarket(this, link.getMarketUrl(), link.getUrl());
        } else if (link.getOpenType() == OPEN_TYPE_DEEPLINK) {
            IntentLauncher.launchDeeplink(this, link.getUrl(), null, -1);
        } else {
            IntentLauncher.launchBrowser(this, link.getUrl(), false);
        }
    }

    private void close() {
        handler.removeCallbacks(countdown);
        VideoAdReceiver.broadcastClose(this, ad, videoUrl);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back reports a close just as the close button does.
        close();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so none touches the views after destroy, including when the
        // screen finished without going through close.
        handler.removeCallbacks(countdown);
        super.onDestroy();
    }
}
