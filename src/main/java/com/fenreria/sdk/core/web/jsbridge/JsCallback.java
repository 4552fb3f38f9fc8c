/*
 * Sends a JsResponse back to the page as a call to a named JavaScript function. It holds the
 * WebView only weakly, so a pending callback does not keep the WebView alive. It also records the
 * page URL at the time of the request. sendResponse builds a JSON object with ret, msg and params,
 * then loads it as a javascript: URL. This happens only if the WebView still exists and its
 * current URL has the same host and path as the recorded one. Otherwise it logs why nothing was
 * sent.
 */
package com.fenreria.sdk.core.web.jsbridge;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class JsCallback {

    private final WeakReference<WebView> webViewRef;
    private final String url;
    private final String callback;

    public JsCallback(WebView webView, String url, String callback) {
        webViewRef = new WeakReference<>(webView);
        this.url = url;
        this.callback = callback;
    }

    private static boolean isUrlChanged(String first, String second) {
        URL firstUrl = null;
        URL secondUrl = null;
        try {
            firstUrl = new URL(first);
        } catch (MalformedURLException e) {
        }
        try {
            secondUrl = new URL(second);
        } catch (MalformedURLException e) {
        }
        if (firstUrl == null || secondUrl == null) {
            return true;
        }

        if (!TextUtils.equals(firstUrl.getHost(), secondUrl.getHost())) {
            return true;
        }

        return !TextUtils.equals(firstUrl.getPath(), secondUrl.getPath());
    }

    public void sendResponse(JsResponse response) {
        String error;
        if (TextUtils.isEmpty(callback)) {
            error = "callback is empty.";
        } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("ret", response.getCode());
            jsonObject.addProperty("msg", response.getMsg());
            jsonObject.add("params", response.getParams());
            String jsonData = jsonObject.toString();
            // escape for embedding inside a single-quoted JavaScript string literal
            jsonData = jsonData.replace("\\", "\\\\").replace("'", "\\'");

            // For example, callback "cb" gives javascript:cb('{"ret":0,...}'). Locale.ENGLISH
            // keeps the formatting independent of the device locale.
            String jsStatement = String.format(Locale.ENGLISH, "javascript:%s('%s')", callback, jsonData);

            WebView webView = webViewRef.get();
            if (webView == null) {
                error = "webView is null.";
            } else {
                String newUrl = webView.getUrl();

                // Stops a response for one page from being run inside a page the WebView has since
                // moved to.
                boolean changed = isUrlChanged(url, newUrl);
                if (!changed) {
                    webView.loadUrl(jsStatement);
                    return;
                } else {
                    error = String.format("ur changed, url: %s , current: %s", url, newUrl);
                }
            }
        }

        // Every path that does not load the statement ends here, and the page receives nothing.
        Log.e("JsCall", error);
    }
}
