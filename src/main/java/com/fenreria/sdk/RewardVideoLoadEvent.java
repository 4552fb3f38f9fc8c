/*
 * Describes the outcome of a rewarded-video load as a request: Gson serializes the widget id and
 * the nested result under the annotated keys. The overrides supply the fixed module and event
 * names that travel with this payload.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoLoadEvent extends BaseRequest {

    @SerializedName("wid")
    private String widgetId;
    @SerializedName("result")
    private LoadResult result;

    public RewardVideoLoadEvent(String widgetId, LoadResult result) {
        this.widgetId = widgetId;
        this.result = result;
    }

    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "rewardVideoLoad";
    }

    public static class LoadResult {
        public LoadResult() {
        }

        public LoadResult(boolean success, int error, String msg, long duration) {
            this.success = success;
            this.error = error;
            this.msg = msg;
            // Expects the duration in milliseconds and stores seconds as a float, so 1500 becomes
            // 1.5.
            this.duration = (float) (duration / 1000.0);
        }

        @SerializedName("success")
        private boolean success;
        @SerializedName("error")
        private int error;
        @SerializedName("msg")
        private String msg;
        @SerializedName("duration")
        private float duration;
    }
}
