/*
 * Request body for a click on the rewarded video. Gson writes each field under its @SerializedName
 * key. The click area is stored as the chosen ClickPlace's label string, not as the enum.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoClick extends BaseRequest {

    @SerializedName("area")
    private String area;
    @SerializedName("source")
    private String source;
    @SerializedName("playtime")
    private long playTime;
    @SerializedName("cri")
    private String cri;
    @SerializedName("place")
    private String place;
    @SerializedName("sid")
    private String sid;

    public RewardVideoClick(ClickPlace clickPlace, String source, long playTime, String cri,
                            String place, String sid) {
        // clickPlace is dereferenced directly, so null throws NullPointerException; FBBANNER, for
        // example, becomes area "fbBanner".
        this.area = clickPlace.label;
        this.source = source;
        this.playTime = playTime;
        this.cri = cri;
        this.place = place;
        this.sid = sid;
    }


    /**
     * Both rewarded-video requests share this module string and differ only in their event name.
     */
    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoClick";
    }

    /**
     * Maps each clickable region to the exact string sent as "area"; the case is mixed, e.g.
     * BBANNER sends "Bbanner" but BBANNERBUTTON sends "bBannerButton".
     */
    public enum ClickPlace {

        ALL("all"),
        BBANNER("Bbanner"),
        BBANNERBUTTON("bBannerButton"),
        FBBANNER("fbBanner"),
        FBBANNERBUTTON("fbBannerButton"),
        FINISHBANNER("finishBanner"),
        FINISHBANNERBUTTON("finishBannerButton");

        private String label;

        ClickPlace(String label) {
            this.label = label;
        }
    }
}
