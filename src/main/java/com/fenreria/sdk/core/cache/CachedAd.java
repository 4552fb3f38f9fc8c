/*
 * Pairs an ad with its video asset and stamps the creation time so the entry can lapse. It also
 * carries a load listener, a display listener and a shown flag, all set by callers.
 */
package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.AdAsset;

public class CachedAd {

    /**
     * 缓存过期时间，当前为3000,000ms，即50分钟
     */
    private static final long CACHE_ITEM_TIME_OUT = 3000_000;
    private AdvertData ad;
    private AdAsset.Video data;
    private final long createdAt;
    private boolean shown;
    private AdLoadListener listener;
    private VideoAdListener displayer;

    public CachedAd(AdvertData ad, AdAsset.Video data) {
        this.ad = ad;
        this.data = data;
        this.createdAt = System.currentTimeMillis();
    }

    public AdvertData getAd() {
        return ad;
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public void setDisplayer(VideoAdListener displayer) {
        this.displayer = displayer;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public AdAsset.Video getData() {
        return data;
    }

    public AdLoadListener getListener() {
        return listener;
    }

    public VideoAdListener getDisplayer() {
        return displayer;
    }

    /**
     * A null ad is never valid; otherwise both the ad's own check and the age limit must pass.
     */
    public boolean isValid() {
        if (ad == null) {
            return false;
        }
        return ad.isValid() && !isExpired();
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Uses a strict comparison, so an entry exactly 3,000,000 ms old is still fresh and one
     * 3,000,001 ms old is expired. It reads wall-clock time, so changing the device clock moves
     * the expiry.
     */
    public boolean isExpired() {
        return (System.currentTimeMillis() - createdAt) > CACHE_ITEM_TIME_OUT;
    }
}
