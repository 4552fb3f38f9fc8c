/*
 * Renders a small native-ad banner inside a given FrameLayout. load() lazily creates one
 * NativeAdLoader wired to an internal listener; when an ad arrives, that listener fills the layout
 * and registers its views with the loader, then forwards the event to the outside listener. Click
 * times are recorded for the hosting view, and destroy() releases the loader so the next load()
 * starts a fresh one.
 */
package com.fenreria.sdk.a;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenreria.sdk.R;
import com.fenreria.sdk.Ad;
import com.fenreria.sdk.ads.AdEventListener;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.nativead.MediaView;
import com.fenreria.sdk.nativead.NativeAdLoader;
import com.fenreria.sdk.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

class BannerAdRenderer {
    private final FrameLayout container;
    private final String placementId;

    private NativeAdLoader loader;
    private NativeAdView adView;
    private TextView titleView;
    private TextView bodyView;
    private Button actionButton;
    private MediaView mediaView;
    private AdEventListener listener;
    /**
     * Wall-clock milliseconds of the last click; 0 means no click has been seen, which BannerView
     * treats as no click.
     */
    private long lastClickTime = 0;

    /**
     * Forwards every callback except onAdClosed to the outside listener, read at event time so
     * setListener can be called before or after load.
     */
    private final AdEventListener loaderListener =
            new AdEventListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    // Renders before notifying, so the outside listener sees the banner already
                    // filled.
                    renderAd();
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                }

                @Override
                public void onAdLoadFailed(Ad ad, AdError error) {
                    if (listener != null) {
                        listener.onAdLoadFailed(ad, error);
                    }
                }

                @Override
                public void onAdShown(Ad ad) {
                    if (listener != null) {
                        listener.onAdShown(ad);
                    }
                }

                @Override
                public void onAdShowFailed(Ad ad, AdError error) {
                    if (listener != null) {
                        listener.onAdShowFailed(ad, error);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Recorded even when no outside listener is set.
                    lastClickTime = System.currentTimeMillis();
                    if (listener != null) {
                        listener.onAdClicked(ad);
                    }
                }

                @Override
                public void onAdClosed(Ad ad) {
                }
            };

    BannerAdRenderer(FrameLayout container, String placementId) {
        this.container = container;
        this.placementId = placementId;
    }

    /**
     * Inflates and looks up the views only on the first call; later ads reuse them and just update
     * text and visibility. Body and call-to-action are hidden when empty, and the whole ad, media
     * view and button are passed as clickable.
     */
    private void renderAd() {
        if (adView == null) {
            View rootView =
                    LayoutInflater.from(container.getContext())
                            .inflate(R.layout.fenreria_banner_small, container, false);
            container.addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            adView = rootView.findViewById(R.id.adview);
            titleView = adView.findViewById(R.id.tv_title);
            bodyView = adView.findViewById(R.id.tv_body);
            actionButton = adView.findViewById(R.id.btn_action);
            mediaView = adView.findViewById(R.id.mediaview);
            mediaView.setFitParent(true);
        }

        titleView.setText(loader.getTitle());
        if (!TextUtils.isEmpty(loader.getBody())) {
            bodyView.setText(loader.getBody());
            bodyView.setVisibility(View.VISIBLE);
        } else {
            bodyView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(loader.getCallToAction())) {
            actionButton.setText(loader.getCallToAction());
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adView);
        clickableViews.add(mediaView);
        clickableViews.add(actionButton);

        loader.registerViews(adView, mediaView, clickableViews);
    }

    void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    boolean isReady() {
        return loader != null && loader.isReady();
    }

    /**
     * The loader and its listener are created once and reused by later calls until destroy clears
     * them.
     */
    void load() {
        if (loader == null) {
            loader = new NativeAdLoader(placementId);
            loader.setListener(loaderListener);
        }
        loader.load();
    }

    /**
     * Nulling the loader makes isReady false and lets a later load() build a new one; the inflated
     * views stay in the container.
     */
    void destroy() {
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
    }

    long getLastClickTime() {
        return lastClickTime;
    }
}
