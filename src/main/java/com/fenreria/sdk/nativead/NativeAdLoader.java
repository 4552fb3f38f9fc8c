package com.fenreria.sdk.nativead;

import android.view.View;

import com.fenreria.sdk.ads.AdEventListener;

import java.util.List;

public class NativeAdLoader {

    public NativeAdLoader(String placementId) {
    }

    public void setListener(AdEventListener listener) {
    }

    public void load() {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean isReady() {
        return false;
    }

    public void destroy() {
    }

    public String getTitle() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public void registerViews(NativeAdView adView, MediaView mediaView, List<View> clickableViews) {
    }
}
