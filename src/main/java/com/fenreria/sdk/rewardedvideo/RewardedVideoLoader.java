package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.ExpiringWordList;
import com.fenreria.sdk.core.cache.AdLoadListener;
import com.fenreria.sdk.core.cache.AdLoader;
import com.fenreria.sdk.core.cache.Cancelable;
import com.fenreria.sdk.core.cache.PreloadListener;

import java.util.List;

public class RewardedVideoLoader implements AdLoader {

    @Override
    public Cancelable loadAd(String key, AdLoadListener listener) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public Cancelable preload(String key, PreloadListener listener) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public Cancelable loadWithCache(String key, List<ExpiringWordList> words, AdLoadListener listener) {
        throw new UnsupportedOperationException("issue 3");
    }
}
