/*
 * Stats event reporting the outcome of SDK initialization: a success flag, status code, message
 * and raw response text. It fixes the module and event names used to file the report.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * The constructor takes all four values; uid and version fields come from BaseRequest.
 */
public class InitRequest extends BaseRequest {

    @SerializedName("success")
    private boolean success;

    @SerializedName("status")
    private int status;

    @SerializedName("msg")
    private String msg;

    @SerializedName("response")
    private String response;

    public InitRequest(boolean success, int status, String msg, String response) {
        this.success = success;
        this.status = status;
        this.msg = msg;
        this.response = response;
    }

    @Override
    public String getModule() {
        return "adflysdk_rewarded_video";
    }

    @Override
    public String getEvent() {
        return "sdkInitialization";
    }
}
