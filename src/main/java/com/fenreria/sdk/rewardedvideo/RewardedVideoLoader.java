/*
 * Implements AdLoader by posting signed requests for a placement. loadAd and loadWithCache both go
 * through requestAd, which parses an AdvertData and wraps it with its video asset in a CachedAd;
 * preload instead parses an AdResponse and hands its ad info and ad list to the PreloadListener.
 * Every request adds the app key from the AdSdkManager singleton and the placement key as wid, and
 * is signed with the app secret. Each call returns a Cancelable that cancels its own request.
 * Failures reach the listener as an ErrorInfo carrying the server's code and message, and the
 * action string is dropped.
 */
package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.AdLoadCallback;
import com.fenreria.sdk.AdObject;
import com.fenreria.sdk.AdResponse;
import com.fenreria.sdk.ApiClient;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.Cancellable;
import com.fenreria.sdk.ExpiringWordList;
import com.fenreria.sdk.JsonParser;
import com.fenreria.sdk.RequestParams;
import com.fenreria.sdk.core.AdSdkManager;
import com.fenreria.sdk.core.cache.AdLoadListener;
import com.fenreria.sdk.core.cache.AdLoader;
import com.fenreria.sdk.core.cache.CachedAd;
import com.fenreria.sdk.core.cache.Cancelable;
import com.fenreria.sdk.core.cache.ErrorInfo;
import com.fenreria.sdk.core.cache.PreloadListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * Asks the ad server for the rewarded video ads of a placement: an ad, the preload list of videos to cache, or an ad
 * among the cached videos.
 */
public class RewardedVideoLoader implements AdLoader {

    /**
     * Each endpoint receives the same appKey and wid parameters; only the cached-ad endpoint also
     * gets the cached_videos list.
     */
    private static final String AD_URL = "https://api.sdk-host.example/api/ig/rewarded/ad";
    private static final String PRELOAD_URL = "https://api.sdk-host.example/api/ig/rewarded/preload";
    private static final String CACHED_AD_URL = "https://api.sdk-host.example/api/ig/rewarded/cached_ad";

    /**
     * The asset ids of the rewarded video {@code AdType} classes, their fields' {@code @Tracked} priorities
     */
    static final int ASSET_TITLE = 1;
    /**
     * These ids are compared against AdAsset.getId() in asset(); only ASSET_VIDEO is read in this
     * class, and the package-private ones stay visible to the rest of the package.
     */
    static final int ASSET_BUTTON = 3;
    static final int ASSET_VIDEO = 6;
    static final int ASSET_DESC = 8;
    static final int ASSET_TIME_COUNT = 22;

    /**
     * A single Gson is reused for every asset() call rather than one being built per parse.
     */
    private static final Gson gson = new Gson();

    @Override
    public Cancelable loadAd(String key, AdLoadListener listener) {
        return requestAd(new RequestParams(AD_URL), key, listener);
    }

    @Override
    public Cancelable preload(String key, PreloadListener listener) {
        // The body is parsed as AdResponse, not AdvertData, and its ad info and ad list pass to
        // the listener unchanged.
        return request(new RequestParams(PRELOAD_URL), key, AdResponse.class, new AdLoadCallback<AdResponse>() {
            @Override
            public void onError(int errorCode, String errorMsg, String action) {
                listener.onFailure(new ErrorInfo(errorCode, errorMsg));
            }

            @Override
            public void onSuccess(AdResponse response) {
                listener.onPreloaded(response.getAdInfo(), response.getAdList());
            }
        });
    }

    @Override
    public Cancelable loadWithCache(String key, List<ExpiringWordList> words, AdLoadListener listener) {
        // Builds a JSON array of the cached videos' names in list order, so names a and b send
        // ["a","b"]; an empty list sends an empty array, and a null list throws before any
        // request.
        JsonArray videos = new JsonArray();
        for (ExpiringWordList word : words) {
            videos.add(word.getName());
        }
        return requestAd(new RequestParams(CACHED_AD_URL).put("cached_videos", videos), key, listener);
    }

    private static Cancelable requestAd(RequestParams params, String key, AdLoadListener listener) {
        return request(params, key, AdvertData.class, new AdLoadCallback<AdvertData>() {
            @Override
            public void onError(int errorCode, String errorMsg, String action) {
                listener.onFailure(new ErrorInfo(errorCode, errorMsg));
            }

            @Override
            public void onSuccess(AdvertData ad) {
                // The video asset is null when the ad has no asset with id 6, and CachedAd
                // receives it as is.
                listener.onSuccess(new CachedAd(ad, asset(ad, ASSET_VIDEO, AdAsset.Video.class)));
            }
        });
    }

    /**
     * Posts the placement's signed request; cancelling the returned handle cancels it.
     */
    private static <T> Cancelable request(RequestParams params, String key, Class<T> type,
                                          AdLoadCallback<T> callback) {
        // The app key and secret are read from the singleton on each call, so a change there
        // applies to later requests.
        AdSdkManager sdk = AdSdkManager.getInstance();
        params.put("appKey", sdk.getAppKey());
        params.put("wid", key);
        Cancellable request = ApiClient.request(params.getUrl(), params.toStringMap(), sdk.getAppSecret(),
                new JsonParser<>(type), callback);
        // The method reference binds this request, so the returned handle cancels only it,
        // adapting ApiClient's Cancellable to the core Cancelable type.
        return request::cancel;
    }

    /**
     * @return the data of the ad's asset of the given id, or null where the ad has none
     */
    static <T> T asset(AdvertData ad, int id, Class<T> type) {
        // The scan returns the first asset whose id matches, so a later duplicate id is ignored; a
        // missing AdObject or asset list gives null.
        AdObject adObject = ad.getAdObject();
        if (adObject != null && adObject.getAssets() != null) {
            for (AdAsset asset : adObject.getAssets()) {
                if (asset.getId() == id) {
                    // Gson decodes the asset's data into the requested class, for example
                    // AdAsset.Video for ASSET_VIDEO.
                    return gson.fromJson(asset.getData(), type);
                }
            }
        }
        return null;
    }
}
