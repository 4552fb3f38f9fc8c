/*
 * Turns a JSON string sent from web content into a JsRequestData, using Gson to read a required
 * method name, a required params object and an optional callback name. Any failure while reading
 * is reported as a JsParseException.
 */
package com.fenreria.sdk.core.web.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class GsonJsRequestParser implements JsRequestParser {

    @Override
    public JsRequestData parse(Activity activity, WebView webView, String url, String data) throws JsParseException {
        JsonObject requestObject;
        String method;
        JsonObject params;
        String callback;

        try {
            JsonParser jsonParser = new JsonParser();
            requestObject = jsonParser.parse(data).getAsJsonObject();
            method = requestObject.get("method").getAsString();
            params = requestObject.get("params").getAsJsonObject();
            // The callback field is optional; when it is absent the value stays null and is handed
            // to JsRequestData as such.
            callback = requestObject.has("callback") ? requestObject.get("callback").getAsString() : null;
        } catch (Exception e) {
            // Catching every Exception folds malformed JSON, a missing method or params, and
            // wrongly typed fields into one checked error.
            throw new JsParseException();
        }

        return new JsRequestData(activity, webView, url, method, callback, params);
    }
}
