/*
 * Holds the data for a rewarded-video play-begin event: the constructor stores four strings, and
 * the overrides give the base request a fixed module and event name.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoPlayBeginEvent extends BaseRequest {

    @SerializedName("source")
    private String source;
    /**
     * The JSON key is the short form cri, not the field name, so any reader of this event must
     * look for cri.
     */
    @SerializedName("cri")
    private String creativeId;
    @SerializedName("place")
    private String place;
    @SerializedName("sid")
    private String sessionId;

    public RewardVideoPlayBeginEvent(String source, String creativeId, String place, String sessionId) {
        this.source = source;
        this.creativeId = creativeId;
        this.place = place;
        this.sessionId = sessionId;
    }

    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoPlayBegin";
    }
}
