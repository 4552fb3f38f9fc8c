/*
 * Holds the codes and messages reported when a rewarded video can't load or show, either as shared
 * constants or built from an AdError through the ErrorInfo base.
 */
package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.cache.ErrorInfo;

/**
 * Why a rewarded video failed to load or show.
 */
public class RewardedVideoError extends ErrorInfo {

    public static final RewardedVideoError SDK_NOT_INITIALIZED = new RewardedVideoError(5001, "Sdk is not initialized.");
    public static final RewardedVideoError LOAD_TIMEOUT = new RewardedVideoError(5002, "Load timeout.");
    public static final RewardedVideoError VIDEO_UNAVAILABLE = new RewardedVideoError(5004, "Video is unavailable.");

    public RewardedVideoError(int code, String message) {
        super(code, message);
    }

    /**
     * Copies the AdError's code and message; a null error throws NullPointerException before the
     * ErrorInfo constructor runs.
     */
    public RewardedVideoError(AdError error) {
        this(error.getCode(), error.getMessage());
    }
}
