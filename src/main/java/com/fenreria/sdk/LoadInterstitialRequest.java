/*
 * Stats event for an interstitial load: the widget id plus a LoadResult with success flag, error
 * code, message and duration. The module and event names are constants for this request type.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class LoadInterstitialRequest extends BaseRequest {

    @SerializedName("wid")
    private String wid;

    @SerializedName("result")
    private LoadResult result;

    public LoadInterstitialRequest(String wid, LoadResult result) {
        this.wid = wid;
        this.result = result;
    }

    @Override
    public String getModule() {
        return "adflysdk_interstitial";
    }

    @Override
    public String getEvent() {
        return "load";
    }

    /**
     * Serialized as the nested "result" object of the request.
     */
    public static class LoadResult {

        @SerializedName("success")
        private boolean success;

        @SerializedName("error")
        private int error;

        @SerializedName("msg")
        private String msg;

        @SerializedName("duration")
        private float duration;

        public LoadResult() {
        }

        /**
         * duration is taken in milliseconds and stored in seconds.
         */
        public LoadResult(boolean success, int errcode, String errmsg, long duration) {
            this.success = success;
            this.error = errcode;
            this.msg = errmsg;
            // Dividing by 1000.0 keeps the fraction: 1500 ms becomes 1.5, where integer division
            // would give 1.
            this.duration = (float) (duration / 1000.0);
        }

    }
}
