/*
 * Request body for the end of rewarded video playback, sent under the same module as
 * RewardVideoClick but with event "rewardVideoFinish".
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoFinish extends BaseRequest {

    @SerializedName("source")
    private String source;
    @SerializedName("cri")
    private String cri;
    /**
     * Sent under the key "play_seconds", whereas the click request names its play time "playtime".
     */
    @SerializedName("play_seconds")
    private long playSeconds;
    @SerializedName("place")
    private String place;
    @SerializedName("sid")
    private String sid;

    public RewardVideoFinish(String source, String cri, long playSeconds, String place, String sid) {
        this.source = source;
        this.cri = cri;
        this.playSeconds = playSeconds;
        this.place = place;
        this.sid = sid;
    }


    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoFinish";
    }
}
