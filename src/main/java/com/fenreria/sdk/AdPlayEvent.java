package com.fenreria.sdk;

public class AdPlayEvent extends BaseRequest {

    @com.google.gson.annotations.SerializedName("cached")
    private boolean cached;

    @com.google.gson.annotations.SerializedName("source")
    private String source;

    @com.google.gson.annotations.SerializedName("place")
    private String place;

    @com.google.gson.annotations.SerializedName("sid")
    private String sid;

    public AdPlayEvent(boolean cached, String source, String place, String sid) {
        this.cached = cached;
        this.source = source;
        this.place = place;
        this.sid = sid;
    }

    @Override
    public String getModule() {
        return "adflysdk_interstitial";
    }

    @Override
    public String getEvent() {
        return "play";
    }
}
