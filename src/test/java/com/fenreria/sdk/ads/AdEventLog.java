package com.fenreria.sdk.ads;

import com.fenreria.sdk.Ad;
import com.fenreria.sdk.core.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * A host's listener that notes what it hears: "loaded", "load failed code message", "shown", "show failed code
 * message", "clicked", "closed".
 */
public class AdEventLog implements AdEventListener {

    /**
     * Public and in call order; tests compare the list whole and clear it between steps.
     */
    public final List<String> heard = new ArrayList<>();

    @Override
    public void onAdLoaded(Ad ad) {
        heard.add("loaded");
    }

    @Override
    public void onAdLoadFailed(Ad ad, AdError error) {
        // Code and message are joined with spaces, as in "load failed 2001 no data", so tests
        // compare one string.
        heard.add("load failed " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onAdShown(Ad ad) {
        heard.add("shown");
    }

    @Override
    public void onAdShowFailed(Ad ad, AdError error) {
        heard.add("show failed " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onAdClicked(Ad ad) {
        heard.add("clicked");
    }

    @Override
    public void onAdClosed(Ad ad) {
        heard.add("closed");
    }
}
