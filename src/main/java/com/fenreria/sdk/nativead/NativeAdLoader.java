/*
 * Requests one native ad per load call, keeps the latest valid answer in ad, and exposes its texts
 * and image to the host. After onAdLoaded the host calls registerViews, which links this loader
 * and a NativeAdView both ways. The view's onShown then calls onAdViewShown, which fires the
 * impression trackers and onAdShown once per loaded ad, and the registered clickable views route
 * to onClick. destroy cancels any pending request and breaks the link to the view.
 */
package com.fenreria.sdk.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.fenreria.sdk.Ad;
import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdLoadCallback;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.ApiClient;
import com.fenreria.sdk.Cancellable;
import com.fenreria.sdk.FlowImgBAdObject;
import com.fenreria.sdk.FlowImgSThreeAdObject;
import com.fenreria.sdk.FlowVideoAdObject;
import com.fenreria.sdk.JsonParser;
import com.fenreria.sdk.RandomStrings;
import com.fenreria.sdk.RequestParams;
import com.fenreria.sdk.ads.AdEventListener;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.IntentLauncher;
import com.fenreria.sdk.core.UrlTracker;
import com.fenreria.sdk.core.cache.ErrorInfo;

import java.util.List;

/**
 * Loads a native ad for a placement from the ad server (style 23, 2, 3 or 5) and binds it to the host's views:
 * the media, the impression when the ad view is shown, the click.
 */
public class NativeAdLoader implements Ad {

    private final String placementId;
    private AdEventListener listener;
    /**
     * The request in flight; both callbacks clear it.
     */
    private Cancellable request;
    /**
     * A later load replaces this only on success, so isReady stays true while a reload is pending.
     */
    private AdvertData ad;
    /**
     * Reset for each newly loaded ad, so every ad counts its own single impression.
     */
    private boolean impressed;
    /**
     * The view whose loader field points back here.
     */
    private NativeAdView adView;

    public NativeAdLoader(String placementId) {
        this.placementId = placementId;
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Only one request is kept: a pending one is cancelled before its reference is overwritten
        // below.
        if (request != null) {
            request.cancel();
        }
        AdSdkManager sdk = AdSdkManager.getInstance();
        RequestParams params = new RequestParams("https://api.sdk-host.example/api/ig/sdk/native");
        params.put("appKey", sdk.getAppKey());
        params.put("placementId", placementId);
        // The nonce is six random alphanumeric characters and the timestamp is epoch milliseconds;
        // the app secret goes to ApiClient alongside the params.
        params.put("nonce", RandomStrings.generate(6));
        params.put("timestamp", System.currentTimeMillis());
        request = ApiClient.request(params.getUrl(), params.toStringMap(), sdk.getAppSecret(),
                new JsonParser<>(AdvertData.class), new AdLoadCallback<AdvertData>() {
                    @Override
                    public void onSuccess(AdvertData data) {
                        request = null;
                        // A missing or invalid ad object is routed to onError with code -1, so the
                        // listener sees a load failure and the previous ad stays.
                        if (data.getAdObject() == null || !data.getAdObject().isValid()) {
                            onError(-1, "invalid ad", null);
                            return;
                        }
                        ad = data;
                        impressed = false;
                        if (listener != null) {
                            listener.onAdLoaded(NativeAdLoader.this);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, String action) {
                        request = null;
                        if (listener != null) {
                            listener.onAdLoadFailed(NativeAdLoader.this, new ErrorInfo(errorCode, errorMsg));
                        }
                    }
                });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void destroy() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        // Clearing the view's loader field means a later onShown no longer reaches this loader.
        if (adView != null) {
            adView.loader = null;
            adView = null;
        }
        listener = null;
        ad = null;
    }

    /**
     * Each getter handles the three known ad object types; any other type, or no ad, gives null.
     */
    public String getTitle() {
        AdObject o = ad != null ? ad.getAdObject() : null;
        return text(o instanceof FlowImgBAdObject ? ((FlowImgBAdObject) o).getTitle()
                : o instanceof FlowImgSThreeAdObject ? ((FlowImgSThreeAdObject) o).getTitle()
                : o instanceof FlowVideoAdObject ? ((FlowVideoAdObject) o).getTitle() : null);
    }

    public String getBody() {
        AdObject o = ad != null ? ad.getAdObject() : null;
        return text(o instanceof FlowImgBAdObject ? ((FlowImgBAdObject) o).getDesc()
                : o instanceof FlowImgSThreeAdObject ? ((FlowImgSThreeAdObject) o).getDesc()
                : o instanceof FlowVideoAdObject ? ((FlowVideoAdObject) o).getDesc() : null);
    }

    public String getCallToAction() {
        AdObject o = ad != null ? ad.getAdObject() : null;
        AdAsset.Button button = o instanceof FlowImgBAdObject ? ((FlowImgBAdObject) o).getButton()
                : o instanceof FlowImgSThreeAdObject ? ((FlowImgSThreeAdObject) o).getButton()
                : o instanceof FlowVideoAdObject ? ((FlowVideoAdObject) o).getButton() : null;
        return button != null ? button.getText() : null;
    }

    /**
     * Shows the ad's media in the media view, counts the impression when the ad view is shown and handles the
     * clicks on the clickable views.
     */
    public void registerViews(NativeAdView adView, MediaView mediaView, List<View> clickableViews) {
        // Unlinks the previously registered view, so only the latest view forwards its shown
        // event.
        if (this.adView != null) {
            this.adView.loader = null;
        }
        this.adView = adView;
        adView.loader = this;
        // With no ad loaded the image url is null, which only clears the media view.
        mediaView.showImage(getImageUrl());
        for (View view : clickableViews) {
            view.setOnClickListener(this::onClick);
        }
        // onVisibilityAggregated fires only when visibility changes, so a view already on screen
        // would not call onShown again; the impression is posted to the view's queue instead.
        if (adView.shown) {
            adView.post(this::onAdViewShown);
        }
    }

    void onAdViewShown() {
        // The impressed flag limits each loaded ad to one impression, even if the view is shown
        // again or re-registered.
        if (ad == null || impressed) {
            return;
        }
        impressed = true;
        if (ad.getImpTrackers() != null) {
            for (AdvertData.AdImpTracker tracker : ad.getImpTrackers()) {
                UrlTracker.getInstance().track(tracker.getUrls());
            }
        }
        if (listener != null) {
            listener.onAdShown(this);
        }
    }

    private void onClick(View view) {
        if (ad == null) {
            return;
        }
        // The click trackers and onAdClicked run before the link is opened, whether or not it
        // opens.
        UrlTracker.getInstance().track(ad.getClickTrackers());
        if (listener != null) {
            listener.onAdClicked(this);
        }
        AdObject.Link link = ad.getAdObject().getLink();
        Context context = view.getContext();
        // launchDeeplink with a null activity starts nothing, so the link opens only when the
        // view's context is an Activity; no fallback url is given.
        if (link != null && link.getUrl() != null) {
            IntentLauncher.launchDeeplink(context instanceof Activity ? (Activity) context : null, link.getUrl(), null, -1);
        }
    }

    private String getImageUrl() {
        AdObject o = ad != null ? ad.getAdObject() : null;
        AdAsset.Images images = o instanceof FlowImgBAdObject ? ((FlowImgBAdObject) o).getImages()
                : o instanceof FlowImgSThreeAdObject ? ((FlowImgSThreeAdObject) o).getImages() : null;
        if (images != null) {
            // Image ads use their first image, and a video ad uses its video's cover.
            return images.getImages()[0].getUrl();
        }
        return o instanceof FlowVideoAdObject ? ((FlowVideoAdObject) o).getVideo().getCover() : null;
    }

    private static String text(AdAsset.Text text) {
        return text != null ? text.getText() : null;
    }
}
