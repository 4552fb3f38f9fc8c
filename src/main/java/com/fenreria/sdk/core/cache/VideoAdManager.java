/*
 * Creates one VideoAdLoader and one CacheQueue per key on first use. It registers both, plus the
 * initial config, with that key's VideoCacheManager, and loadAd and cancel then forward to the
 * key's loader.
 */
package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.AdSessionState;

import java.util.HashMap;
import java.util.Map;

public class VideoAdManager {

    private final AdLoader adLoader;
    private AdSessionState config;
    private final Map<String, CacheQueue> cacheMap = new HashMap<>();
    private final Map<String, VideoAdLoader> loaderMap = new HashMap<>();

    public VideoAdManager(AdLoader adLoader, AdSessionState config) {
        this.adLoader = adLoader;
        this.config = config;
    }

    /**
     * Synchronized so two threads cannot create separate loaders for one key. The config is pushed
     * only when the loader is first created, and cancel() on an unknown key also creates one.
     */
    private synchronized VideoAdLoader getLoader(String key) {
        VideoAdLoader loader = loaderMap.get(key);
        if (loader == null) {
            loader = new VideoAdLoader(key, adLoader);
            loader.setCache(getCache(key));
            loaderMap.put(key, loader);
            if (config != null) {
                VideoCacheManager.getInstance(key).setConfig(config);
            }
            VideoCacheManager.getInstance(key).setLoader(loader);
        }
        return loader;
    }

    private synchronized CacheQueue getCache(String key) {
        CacheQueue cache = cacheMap.get(key);
        if (cache == null) {
            cache = new CacheQueue();
            cacheMap.put(key, cache);
            VideoCacheManager.getInstance(key).setCache(cache);
        }
        return cache;
    }

    public void loadAd(String key, AdLoadListener listener) {
        getLoader(key).loadAd(listener);
    }

    public void cancel(String key, AdLoadListener listener) {
        getLoader(key).cancel(listener);
    }
}
