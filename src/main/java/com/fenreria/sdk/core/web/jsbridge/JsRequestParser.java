/*
 * Strategy for turning raw request text into JsRequestData; GsonJsRequestParser reads it as JSON.
 */
package com.fenreria.sdk.core.web.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

public interface JsRequestParser {
    JsRequestData parse(Activity activity, WebView webView, String url, String data) throws JsParseException;
}
