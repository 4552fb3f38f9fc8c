/*
 * Stats event for an interstitial show attempt: the widget id plus a ShowResult with success flag,
 * error code, message and duration. It has the same module name as the load request and differs
 * only in the event name.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class ShowInterstitialRequest extends BaseRequest {

    @SerializedName("wid")
    private String wid;

    @SerializedName("result")
    private ShowResult result;

    public ShowInterstitialRequest(String wid, ShowResult result) {
        this.wid = wid;
        this.result = result;
    }

    @Override
    public String getModule() {
        return "adflysdk_interstitial";
    }

    @Override
    public String getEvent() {
        return "show";
    }

    /**
     * Serialized as the nested "result" object of the request.
     */
    public static class ShowResult {

        @SerializedName("success")
        private boolean success;

        @SerializedName("error")
        private int error;

        @SerializedName("msg")
        private String msg;

        @SerializedName("duration")
        private float duration;

        public ShowResult() {
        }

        /**
         * duration is taken in milliseconds and stored as seconds in a float.
         */
        public ShowResult(boolean success, int errcode, String errmsg, long duration) {
            this.success = success;
            this.error = errcode;
            this.msg = errmsg;
            // The 1000.0 divisor forces floating-point division, so 250 ms is stored as 0.25 and
            // not truncated to 0.
            this.duration = (float) (duration / 1000.0);
        }

    }
}
