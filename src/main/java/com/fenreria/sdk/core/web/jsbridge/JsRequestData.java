/*
 * Holds one parsed JS bridge request in final fields: the calling activity and WebView, the page
 * url, the method name and the JSON params. The constructor also builds the JsCallback that
 * answers the page, so the raw callback name is reachable only through that object.
 */
package com.fenreria.sdk.core.web.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonObject;

public class JsRequestData {
    private final Activity activity;
    private final WebView webView;
    private final String url;
    private final String methodName;
    private final JsonObject params;
    /**
     * Built once per request from the same WebView and url plus the callback name, which may be
     * null.
     */
    private final JsCallback jsCall;

    public JsRequestData(Activity activity, WebView webView, String url, String methodName, String callback, JsonObject params) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
        this.methodName = methodName;
        this.params = params;
        this.jsCall = new JsCallback(webView, url, callback);
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return url;
    }

    public String getMethodName() {
        return methodName;
    }

    public JsonObject getParams() {
        return params;
    }

    public JsCallback getJsCall() {
        return jsCall;
    }

    @Override
    public String toString() {
        // Lists every field, so the text includes the whole params JSON and the callback object.
        return "JSRequestData(" +
                "activity=" + getActivity() +
                ", webView=" + getWebView() +
                ", url=" + getUrl() +
                ", methodName=" + getMethodName() +
                ", params=" + getParams() +
                ", jsCall=" + getJsCall() +
                ")";
    }
}
