/*
 * Holds the data for a rewarded-video show event: a widget id plus a nested ShowResult, which Gson
 * writes as an object under the result key, sharing its module name with the play-begin event.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoShowEvent extends BaseRequest {

    @SerializedName("wid")
    private String widgetId;
    @SerializedName("result")
    private ShowResult result;

    public RewardVideoShowEvent(String widgetId, ShowResult result) {
        this.widgetId = widgetId;
        this.result = result;
    }

    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoShow";
    }

    public static class ShowResult {
        @SerializedName("success")
        private boolean success;
        @SerializedName("error")
        private int errorCode;
        @SerializedName("msg")
        private String message;
        @SerializedName("duration")
        private float durationSeconds;

        /**
         * Leaves every field at its default: false, 0, null and 0.0.
         */
        public ShowResult() {
        }

        /**
         * The duration comes in as milliseconds and is stored as seconds; dividing by 1000.0 keeps
         * the fraction, so 1500 becomes 1.5 before the float cast.
         */
        public ShowResult(boolean success, int error, String msg, long duration) {
            this.success = success;
            this.errorCode = error;
            this.message = msg;
            this.durationSeconds = (float) (duration / 1000.0);
        }
    }
}
