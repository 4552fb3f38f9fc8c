/*
 * Runs one ad unit's rewarded video through loading, display and teardown. pause() starts a load,
 * first initialising the SDK if needed, and races it against a 120-second main-thread timer. The
 * loading flag is shared by loadListener, initCallback and onLoadTimeout, so whichever outcome
 * clears it first wins and later arrivals return early. load(entryId) then shows the held ad: it
 * fills the entry id into the tracking URLs, launches RewardedVideoCacheActivity on the locally
 * cached video and registers a VideoAdReceiver. Outcomes go to the AdEventListener and to
 * StatsManager, with durations measured from loadStartTime or showStartTime.
 */
package com.fenreria.sdk.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenreria.sdk.Ad;
import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdPlayEvent;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.AssetCache;
import com.fenreria.sdk.LoadInterstitialRequest;
import com.fenreria.sdk.ShowInterstitialRequest;
import com.fenreria.sdk.StatsEvent;
import com.fenreria.sdk.StatsManager;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.AdLogger;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppInfo;
import com.fenreria.sdk.core.TimeoutCallback;
import com.fenreria.sdk.core.UrlTracker;
import com.fenreria.sdk.core.cache.AdLoadListener;
import com.fenreria.sdk.core.cache.CachedAd;
import com.fenreria.sdk.core.cache.VideoAdListener;
import com.fenreria.sdk.core.cache.VideoAdReceiver;
import com.fenreria.sdk.rewardedvideo.RewardedVideoCacheActivity;
import com.fenreria.sdk.rewardedvideo.RewardedVideoError;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

class RewardedVideoController implements AdController, Ad {

    private final String adUnitId;
    /**
     * Ad from the last successful load; a non-null value is what counts as loaded. It is cleared
     * when a new load starts, on show error, on close and in destroy.
     */
    private CachedAd currentAd;
    /**
     * True from startLoad until success, failure, timeout or destroy; every asynchronous callback
     * checks it so that results arriving after the load ended are dropped.
     */
    private boolean loading = false;
    private AdEventListener listener;
    /**
     * Pending one-shot 120-second timer, or null when no load is being timed.
     */
    private Disposable timeoutTask;
    /**
     * Receiver for the ad currently on screen; it is replaced on each show and unregistered on
     * close, show error and destroy.
     */
    private VideoAdReceiver showReceiver;

    /**
     * 加载开始时间
     */
    private long loadStartTime;

    /**
     * 展示开始时间
     */
    private long showStartTime;

    public RewardedVideoController(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the failure to the listener, then logs a failed LoadInterstitialRequest timed from
     * loadStartTime. Nothing is logged while loadStartTime is still 0, that is before pause() has
     * ever run, and a null error logs code 0 with no message.
     */
    protected void notifyLoadFailed(RewardedVideoError error) {
        if (listener != null) {
            listener.onAdLoadFailed(this, error);
        }

        if (loadStartTime > 0) {
            long duration = System.currentTimeMillis() - loadStartTime;
            int code = error != null ? error.getCode() : 0;
            String message = error != null ? error.getMessage() : null;
            StatsManager.logEvents(new StatsEvent[]{new LoadInterstitialRequest(adUnitId, new LoadInterstitialRequest.LoadResult(false, code, message, duration))});
        }
    }

    @Override
    public void load(String entryId) {
        // The show clock starts here, so failures below and the later shown event report time from
        // this call. The checks run in order: SDK not initialised, any ad already showing (5009),
        // no held ad (5003).
        showStartTime = System.currentTimeMillis();
        RewardedVideoError error;
        if (!AdSdkManager.isInitialized()) {
            error = RewardedVideoError.SDK_NOT_INITIALIZED;
        } else if (VideoAdReceiver.isShowing()) {
            error = new RewardedVideoError(5009, "Ad is already showing.");
        } else if (hasLoadedAd()) {
            replaceEntryId(entryId);
            AdvertData ad = currentAd.getAd();
            // The entry-play URL is tracked only after replaceEntryId, so it carries the real
            // entry id instead of the placeholder.
            if (ad.getEntryStat() != null && !TextUtils.isEmpty(ad.getEntryStat().getEntryPlay())) {
                UrlTracker.getInstance().track(new String[]{ad.getEntryStat().getEntryPlay()});
            }

            showAd();
            return;
        } else {
            error = new RewardedVideoError(5003, "Ad is not loaded.");
        }
        notifyShowFailed(error);
    }

    @Override
    public boolean isReady() {
        // Order matters: isAdInvalid dereferences currentAd, so hasLoadedAd has to be checked
        // first. isShowing is read through the VideoAdReceiver class, not through this
        // controller's receiver.
        return hasLoadedAd()
                && !isAdInvalid()
                && !VideoAdReceiver.isShowing();
    }

    @Override
    public void destroy() {
        // Detaches everything this controller registered. Because loading ends false, any load,
        // timer or init callback that still arrives returns early.
        listener = null;
        currentAd = null;
        AdEventDispatcher.getInstance().cancel(adUnitId, loadListener);

        if (showReceiver != null) {
            showReceiver.unregister();
        }

        cancelTimeout();
        AdSdkManager.getInstance().removeInitCallback(initCallback);
        loading = false;
    }

    /**
     * Show-side counterpart of notifyLoadFailed: it logs a failed ShowInterstitialRequest timed
     * from showStartTime, and skips the log while that time is 0.
     */
    protected void notifyShowFailed(RewardedVideoError error) {
        if (listener != null) {
            listener.onAdShowFailed(this, error);
        }

        if (showStartTime > 0) {
            long duration = System.currentTimeMillis() - showStartTime;
            int code = error != null ? error.getCode() : 0;
            String message = error != null ? error.getMessage() : null;
            StatsManager.logEvents(new StatsEvent[]{new ShowInterstitialRequest(adUnitId, new ShowInterstitialRequest.ShowResult(false, code, message, duration))});
        }
    }

    @Override
    public synchronized void pause() {
        // The start time is reset even when the call is skipped, so a load that later finishes
        // reports its duration from the latest call, not the first.
        loadStartTime = System.currentTimeMillis();
        if (isLoading()) {
            AdLogger.log("InterstitialAd", "loadAd, is loading, skip.");
            return;
        }

        startLoad();
    }

    private boolean isLoading() {
        return loading;
    }

    private void startLoad() {
        // A held ad that has already been shown blocks reloading with 5009 until a close or show
        // error clears currentAd.
        if (currentAd != null && currentAd.isShown()) {
            notifyLoadFailed(new RewardedVideoError(
                    5009, "Video is showing"));
            return;
        }

        // Dropping the old ad here is what lets onSuccess accept the next one, since it ignores
        // results while an ad is held.
        currentAd = null;
        loading = true;
        // Without an initialised SDK, the code starts initialisation and waits on initCallback,
        // which calls back into this method. The 120 seconds therefore start again once
        // initialisation completes.
        if (!AdSdkManager.isInitialized()) {
            AdSdkManager sdk = AdSdkManager.getInstance();
            sdk.initialize();
            startTimeout();
            sdk.addInitCallback(initCallback);
        } else {
            startTimeout();
            AdEventDispatcher.getInstance().loadAd(adUnitId, loadListener);
        }
    }

    /**
     * 启动超时
     */
    private void startTimeout() {
        // 创建超时监听
        cancelTimeout();
        // Any earlier timer is disposed first, so at most one timeout is pending per controller;
        // it fires on the main thread.
        timeoutTask = Observable.timer(120L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(tick -> onLoadTimeout(tick));
    }

    /**
     * 加载超时
     */
    private void onLoadTimeout(Long tick) {
        // Drops a timer firing that raced with a success or failure that has already ended the
        // load.
        if (!isLoading()) {
            return;
        }
        loading = false;
        // No dispose is needed here because the timer has already emitted its single value.
        timeoutTask = null;
        // Both possible waits, the init callback and the dispatcher load, are cut off so that a
        // late result cannot reopen this load.
        AdSdkManager.getInstance().removeInitCallback(initCallback);
        AdEventDispatcher.getInstance().cancel(adUnitId, loadListener);

        if (!hasLoadedAd()) {
            notifyLoadFailed(RewardedVideoError.LOAD_TIMEOUT);
        }
    }

    /**
     * 取消超时
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.dispose();
            timeoutTask = null;
        }
    }

    /**
     * Loaded only means an ad is held; it says nothing about whether that ad was shown or is still
     * valid.
     */
    public boolean hasLoadedAd() {
        return currentAd != null;
    }

    public boolean isAdInvalid() {
        return !currentAd.isValid();
    }

    private void showAd() {
        // Only a video already present in AssetCache can be shown. A null context gives 5003,
        // while a missing ad object, video, cached file or intent gives VIDEO_UNAVAILABLE.
        Context ctx = AdSdkManager.getInstance().getContext();
        if (ctx != null) {
            AdvertData ad = currentAd.getAd();
            if (ad.getAdObject() == null) {
                notifyShowFailed(RewardedVideoError.VIDEO_UNAVAILABLE);
                return;
            }

            AdAsset.Video video = currentAd.getData();
            if (video != null) {
                String videoUrl = video.getUrl();
                String coverUrl = video.getCover();

                int type = AppInfo.videoType;
                File localVideoFile = AssetCache
                        .getInstance(ctx).getFile(videoUrl);
                if (localVideoFile != null) {
                    String cacheFileUri = Uri.fromFile(localVideoFile).toString();
                    Intent intent = RewardedVideoCacheActivity.createIntent(
                            ctx, null, null, "sharp", videoUrl,
                            cacheFileUri, coverUrl, type, ad);
                    if (intent != null) {
                        // With both flags set, startLoad refuses to replace this ad, and load
                        // rejects any show while the showing flag stays set.
                        currentAd.setShown(true);
                        VideoAdReceiver.setShowing(true);
                        // The earlier receiver is unregistered first, so this controller keeps at
                        // most one registered.
                        if (showReceiver != null) {
                            showReceiver.unregister();
                        }

                        showReceiver = new VideoAdReceiver(ctx, currentAd);
                        showReceiver.register();
                        StatsManager.logEvents(new StatsEvent[]{new AdPlayEvent(true, ad.getType(),
                                null, ad.getSid())
                        });
                        // The context comes from the SDK and may not be an Activity, and starting
                        // an activity from a non-Activity context requires NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        return;
                    }
                }
                // Reached when the video is not cached locally or no intent was built.
                notifyShowFailed(RewardedVideoError.VIDEO_UNAVAILABLE);
            } else {
                notifyShowFailed(RewardedVideoError.VIDEO_UNAVAILABLE);
            }
        } else {
            notifyShowFailed(new RewardedVideoError(
                    5003, "Sdk initialize error, context is null."));
        }
    }

    /**
     * 广告显示接口
     */
    private final VideoAdListener adDisplayListener = new VideoAdListener() {
        // Each display callback first ignores events when no ad is held or when the event is for a
        // different CachedAd, so a leftover ad from an earlier load cannot reach this controller's
        // listener.
        @Override
        public void onShowed(CachedAd ad) {
            if (!hasLoadedAd()) {
                return;
            }
            if (currentAd != ad) {
                return;
            }

            notifyShown();
        }

        @Override
        public void onShowError(CachedAd ad, AdError error) {
            if (!hasLoadedAd()) {
                return;
            }
            if (currentAd != ad) {
                return;
            }

            // Clearing the ad lets the next pause() start a fresh load instead of failing with
            // 5009.
            currentAd = null;
            showReceiver.unregister();

            notifyShowFailed(new RewardedVideoError(error));
        }

        @Override
        public void onShowCompleted(CachedAd ad) {
            if (!hasLoadedAd()) {
                return;
            }
        }

        @Override
        public void onClick(CachedAd ad) {
            if (!hasLoadedAd()) {
                return;
            }
            if (currentAd != ad) {
                return;
            }

            if (listener != null) {
                listener.onAdClicked(RewardedVideoController.this);
            }
        }

        @Override
        public void onClose(CachedAd ad) {
            if (!hasLoadedAd()) {
                return;
            }
            if (currentAd != ad) {
                return;
            }

            // As on show error, dropping the ad re-enables loading; the listener hears of the
            // close only after this cleanup.
            currentAd = null;
            showReceiver.unregister();
            if (listener != null) {
                listener.onAdClosed(RewardedVideoController.this);
            }
        }
    };

    /**
     * Both handlers ignore results while an ad is held or no load is pending. Otherwise they end
     * the load, stop the timer, drop the init callback and dispatcher subscription, and then
     * notify.
     */
    private final AdLoadListener loadListener = new AdLoadListener() {

        @Override
        public void onSuccess(CachedAd ad) {
            if (hasLoadedAd()) {
                return;
            }
            if (!isLoading()) {
                return;
            }

            loading = false;
            cancelTimeout();
            currentAd = ad;
            // The display listener is attached only to ads loaded through this controller, which
            // is what the identity checks in adDisplayListener rely on.
            currentAd.setDisplayer(adDisplayListener);
            AdSdkManager.getInstance().removeInitCallback(initCallback);
            AdEventDispatcher.getInstance().cancel(adUnitId, loadListener);
            notifyLoaded();
        }

        @Override
        public void onFailure(AdError error) {
            if (hasLoadedAd()) {
                return;
            }
            if (!isLoading()) {
                return;
            }

            loading = false;
            cancelTimeout();
            AdSdkManager.getInstance().removeInitCallback(initCallback);
            AdEventDispatcher.getInstance().cancel(adUnitId, loadListener);
            notifyLoadFailed(new RewardedVideoError(error));
        }
    };

    /**
     * Success counterpart of notifyLoadFailed: code 0 and no message, with the duration since
     * loadStartTime.
     */
    protected void notifyLoaded() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }

        if (loadStartTime > 0) {
            long duration = System.currentTimeMillis() - loadStartTime;
            StatsManager.logEvents(new StatsEvent[]{new LoadInterstitialRequest(adUnitId, new LoadInterstitialRequest.LoadResult(true, 0, null, duration))});
        }
    }

    /**
     * Logs a successful ShowInterstitialRequest timed from the last load(entryId) call; there is
     * no log if that call never ran.
     */
    protected void notifyShown() {
        if (listener != null) {
            listener.onAdShown(this);
        }

        if (showStartTime > 0) {
            long duration = System.currentTimeMillis() - showStartTime;
            StatsManager.logEvents(new StatsEvent[]{new ShowInterstitialRequest(adUnitId, new ShowInterstitialRequest.ShowResult(true, 0, null, duration))});
        }
    }

    /**
     * 等待SDK初始化完成后继续加载
     */
    private final TimeoutCallback initCallback = new TimeoutCallback() {
        // Resumes a load that was waiting for SDK initialisation. startLoad now sees the SDK
        // initialised and calls the dispatcher under a fresh timer. The callback is ignored once
        // the load has already ended through timeout or destroy.
        @Override
        public void onComplete() {
            if (!isLoading()) {
                return;
            }

            cancelTimeout();
            startLoad();
        }
    };

    /**
     * 替换entry_id
     */
    private void replaceEntryId(String entryId) {
        // Substitutes the trimmed entryId for each XB_ENTRY_ID placeholder in the entry-play URL,
        // the impression and click tracker URLs and the ad object's link. An empty entryId or any
        // missing piece stops or skips that part; for example, " 42 " turns "e=XB_ENTRY_ID" into
        // "e=42".
        if (TextUtils.isEmpty(entryId)) {
            return;
        }
        if (currentAd == null) {
            return;
        }
        AdvertData ad = currentAd.getAd();
        if (ad == null) {
            return;
        }
        AdvertData.EntryStat entryStat = ad.getEntryStat();
        if (entryStat == null) {
            return;
        }
        entryId = entryId.trim();
        String entryPlay = entryStat.getEntryPlay();
        if (entryPlay != null) {
            entryStat.setEntryPlay(entryPlay.replace("XB_ENTRY_ID", entryId));
        }

        AdvertData.AdImpTracker[] imps = ad.getImpTrackers();
        if (imps != null) {
            for (AdvertData.AdImpTracker imp : imps) {
                String[] urls = imp.getUrls();
                if (urls != null) {
                    for (int i = 0; i < urls.length; i++) {
                        if (urls[i] != null) {
                            urls[i] = urls[i].replace("XB_ENTRY_ID", entryId);
                        }
                    }
                }
            }
        }

        String[] clks = ad.getClickTrackers();
        if (clks != null) {
            for (int i = 0; i < clks.length; i++) {
                if (clks[i] != null) {
                    clks[i] = clks[i].replace("XB_ENTRY_ID", entryId);
                }
            }
        }

        AdObject adObject = ad.getAdObject();
        if (adObject != null && adObject.getLink() != null) {
            String link = adObject.getLink().getUrl();
            if (link != null) {
                link = link.replace("XB_ENTRY_ID", entryId);
                adObject.getLink().setUrl(link);
            }
        }
    }
}
