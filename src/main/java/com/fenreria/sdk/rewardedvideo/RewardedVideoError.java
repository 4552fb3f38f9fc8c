package com.fenreria.sdk.rewardedvideo;

import com.fenreria.sdk.core.AdError;

/**
 * Why a rewarded video failed to load or show.
 */
public class RewardedVideoError implements AdError {

    public static final RewardedVideoError SDK_NOT_INITIALIZED = new RewardedVideoError(5001, "Sdk is not initialized.");
    public static final RewardedVideoError LOAD_TIMEOUT = new RewardedVideoError(5002, "Load timeout.");
    public static final RewardedVideoError VIDEO_UNAVAILABLE = new RewardedVideoError(5004, "Video is unavailable.");

    private final int code;
    private final String message;

    public RewardedVideoError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public RewardedVideoError(AdError error) {
        this(error.getCode(), error.getMessage());
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "code: " + code + ", message: " + message;
    }
}
