/*
 * Holds one process-wide VideoAdManager, created lazily on the first getInstance call through the
 * holder-class idiom, and passes load and cancel requests for an ad unit and listener pair
 * straight to it.
 */
package com.fenreria.sdk.ads;

import com.fenreria.sdk.AdSessionState;
import com.fenreria.sdk.core.cache.AdLoadListener;
import com.fenreria.sdk.core.cache.VideoAdManager;
import com.fenreria.sdk.rewardedvideo.RewardedVideoLoader;

class AdEventDispatcher {

    private final VideoAdManager adManager;

    public static AdEventDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final AdEventDispatcher instance = new AdEventDispatcher();
    }

    private AdEventDispatcher() {
        // The shared manager gets a RewardedVideoLoader and an AdSessionState built from three
        // zeros; both public methods act on this one instance.
        this.adManager = new VideoAdManager(new RewardedVideoLoader(), new AdSessionState(0, 0, 0));
    }

    public void loadAd(String adUnitId, AdLoadListener listener) {
        adManager.loadAd(adUnitId, listener);
    }

    public void cancel(String adUnitId, AdLoadListener listener) {
        adManager.cancel(adUnitId, listener);
    }
}
