/*
 * Keeps, per key, the session config, the cache queue and the loader, and decides when to preload
 * more ads. checkPreload drops expired entries and asks the loader to preload while the cache
 * holds fewer than the configured total. A main-thread timer repeats that check while the app is
 * in the foreground and is stopped in the background. Instances are created on first request and
 * never removed from the map.
 */
package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.AdSessionState;
import com.fenreria.sdk.ExpiringWordList;
import com.fenreria.sdk.core.AdLogger;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.AppLifecycle;
import com.fenreria.sdk.core.AppLifecycleListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

class VideoCacheManager {

    private static final Map<String, VideoCacheManager> instances = new HashMap<>();
    private final String key;
    private AdSessionState config;
    private CacheQueue cache;
    private VideoAdLoader loader;
    private final String tag;
    private Disposable timer;
    /**
     * On return to the foreground, expired entries are evicted before the timer restarts.
     */
    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener() {
        @Override
        public void onForeground() {
            evictExpired();
            startTimer();
        }

        @Override
        public void onBackground() {
            stopTimer();
        }
    };

    private VideoCacheManager(String key) {
        this.key = key;
        // This default config is used until setConfig replaces it.
        this.config = new AdSessionState();
        this.tag = "VideoAdCacheManager-" + key;
        AppLifecycle lifecycle = AdSdkManager.getInstance().getAppLifecycle();
        if (lifecycle != null) {
            lifecycle.addListener(lifecycleListener);
        } else {
            AdLogger.log(tag, "init AppLifecycle is null." + key);
        }
    }

    public static VideoCacheManager getInstance(String key) {
        synchronized (instances) {
            VideoCacheManager instance = instances.get(key);
            if (instance != null) {
                return instance;
            }
            instance = new VideoCacheManager(key);
            instances.put(key, instance);
            return instance;
        }
    }

    private void onTick(Long tick) {
        checkPreload();
    }

    private void startTimer() {
        // No timer runs until the loader has delivered an ad.
        if (!loader.isCacheReady()) {
            return;
        }
        // The interval is in seconds, and values below 10 start nothing. Example: 30 gives checks
        // at 30 s, 60 s and so on, on the main thread.
        int interval = config.getRemaining();
        if (interval < 10) {
            return;
        }
        // Any running timer is disposed first, so only one exists.
        if (timer != null) {
            timer.dispose();
        }
        timer = Observable.interval(interval, interval, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(this::onTick);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
    }

    private void evictExpired() {
        if (cache == null) {
            AdLogger.log(tag, "checkCache, cache not inited");
            return;
        }
        List<ExpiringWordList> items = cache.snapshot();
        for (ExpiringWordList wordList : items) {
            if (wordList.isExpired()) {
                cache.remove(wordList);
            }
        }
    }

    void startIfActive() {
        // Does nothing while a timer runs, and starts one only when the app is in the foreground.
        if (timer != null) {
            return;
        }
        AppLifecycle lifecycle = AdSdkManager.getInstance().getAppLifecycle();
        if (lifecycle != null && lifecycle.isForeground()) {
            startTimer();
        }
    }

    void setCache(CacheQueue cache) {
        this.cache = cache;
    }

    void setLoader(VideoAdLoader loader) {
        this.loader = loader;
    }

    public void setConfig(AdSessionState config) {
        this.config = config;
    }

    public AdSessionState getConfig() {
        return config;
    }

    public void checkPreload() {
        // Expired entries are removed first, so the size compared below counts only live ones.
        // loader.preload() itself ignores the call while a preload is pending.
        evictExpired();
        if (cache == null) {
            AdLogger.log(tag, "checkPreload, cache not inited");
            return;
        }
        if (loader == null) {
            AdLogger.log(tag, "checkPreload, loader not inited");
            return;
        }
        if (cache.size() < config.getTotal()) {
            loader.preload();
        }
    }
}
