/*
 * A play event request that carries a cached flag, source, place and sid under fixed JSON names.
 * Its BaseRequest overrides supply the constant module and event strings.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class AdPlayEvent extends BaseRequest {

    @SerializedName("cached")
    private boolean cached;

    @SerializedName("source")
    private String source;

    @SerializedName("place")
    private String place;

    @SerializedName("sid")
    private String sid;

    /**
     * Stores the values as given. No null checks are made on the strings.
     */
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
