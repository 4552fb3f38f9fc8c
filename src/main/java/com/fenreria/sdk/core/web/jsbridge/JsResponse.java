/*
 * Reply sent back to a JS caller, made of a numeric code, a message and optional JSON params.
 */
package com.fenreria.sdk.core.web.jsbridge;

import com.google.gson.JsonObject;

public class JsResponse {

    private int code;
    private String msg;
    private JsonObject params;

    public JsResponse(int code, String msg, JsonObject params) {
        this.code = code;
        this.msg = msg;
        this.params = params;
    }

    /**
     * Error replies carry no params.
     */
    public static JsResponse error(int code, String msg) {
        return new JsResponse(code, msg, null);
    }

    /**
     * Success is encoded as code 0 with an empty message, so callers can test the code alone.
     */
    public static JsResponse success(JsonObject params) {
        return new JsResponse(0, "", params);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JsonObject getParams() {
        return params;
    }
}
