/*
 * Configuration filled by Gson from JSON, where each field takes the value under its
 * @SerializedName key. The nested EasyLogInfo groups five strings: scheme, host, path, key and
 * secret. A key missing from the JSON leaves its field at the Java default.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SdkInfo {

    /**
     * Stays 0 when "interstitial_skip_time" is absent.
     */
    @SerializedName("interstitial_skip_time")
    private int interstitialSkipTime;
    @SerializedName("publisherName")
    private String publisherName;
    @SerializedName("uid")
    private String uid;
    /**
     * Kept as a raw JsonElement, so the value may be any JSON shape (object, array, primitive or
     * null); callers must check its kind before reading it.
     */
    @SerializedName("publisher_flag")
    private com.google.gson.JsonElement publisherFlag;
    @SerializedName("easyLogInfo")
    private EasyLogInfo easyLogInfo;

    public EasyLogInfo getEasyLogInfo() {
        return easyLogInfo;
    }

    public String getUid() {
        return uid;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public com.google.gson.JsonElement getPublisherFlag() {
        return publisherFlag;
    }

    public int getInterstitialSkipTime() {
        return interstitialSkipTime;
    }

    /**
     * Read from the "easyLogInfo" object; if that key is absent, getEasyLogInfo returns null, so
     * callers must check before using these getters.
     */
    public static class EasyLogInfo {
        @SerializedName("scheme")
        private String scheme;
        @SerializedName("host")
        private String host;
        @SerializedName("path")
        private String path;
        @SerializedName("key")
        private String key;
        @SerializedName("secret")
        private String secret;

        public String getScheme() {
            return scheme;
        }

        public String getHost() {
            return host;
        }

        public String getPath() {
            return path;
        }

        public String getKey() {
            return key;
        }

        public String getSecret() {
            return secret;
        }
    }
}
