/*
 * Contract for loading ads by key, either directly, as a preload, or with cached word lists, each
 * returning a Cancelable.
 */
package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.ExpiringWordList;

import java.util.List;

public interface AdLoader {

    Cancelable loadAd(String key, AdLoadListener listener);

    Cancelable preload(String key, PreloadListener listener);

    Cancelable loadWithCache(String key, List<ExpiringWordList> words, AdLoadListener listener);
}
