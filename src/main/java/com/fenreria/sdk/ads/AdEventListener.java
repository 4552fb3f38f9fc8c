/*
 * Callbacks for an ad's load, display, click and close events, with an AdError on failures.
 */
package com.fenreria.sdk.ads;

import com.fenreria.sdk.Ad;
import com.fenreria.sdk.core.AdError;

public interface AdEventListener {

    void onAdLoaded(Ad ad);

    void onAdLoadFailed(Ad ad,AdError error);

    void onAdShown(Ad ad);

    void onAdShowFailed(Ad ad,AdError error);

    void onAdClicked(Ad ad);

    void onAdClosed(Ad ad);

}
