/*
 * Callback contract for a shown cached ad, reporting its display, failure, completion, click and
 * close.
 */
package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.core.AdError;

public interface VideoAdListener {

    void onShowed(CachedAd ad);

    void onShowError(CachedAd ad, AdError error);

    void onShowCompleted(CachedAd ad);

    void onClick(CachedAd ad);

    void onClose(CachedAd ad);
}
