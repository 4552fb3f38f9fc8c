/*
 * Exposes native actions to web pages through the JS bridge. Each public method marked with
 * @JsMethod handles one named call, reads its parameters from the request and replies through the
 * request's JS call with a success or error response. getSupportJsb lets a page find out which
 * names exist. The four open handlers follow one pattern: require an activity, require a non-empty
 * "url" parameter, hand the url to a launcher, then report the outcome.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.IntentLauncher;
import com.fenreria.sdk.core.web.jsbridge.JsMethod;
import com.fenreria.sdk.core.web.jsbridge.JsRequestData;
import com.fenreria.sdk.core.web.jsbridge.JsResponse;
import com.fenreria.sdk.core.web.jsbridge.JsTarget;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

class JsbApi extends JsTarget {

    @JsMethod(
            name = "getSupportJsb",
            permission = 0L
    )
    public void getSupportJsb(JsRequestData data) {
        JsonObject retJson = new JsonObject();
        StringBuilder sb = new StringBuilder();
        // getMethods returns only public methods, inherited ones included, in no guaranteed order,
        // so the list follows that order and also picks up any annotated public method from
        // JsTarget.
        Method[] methods = this.getClass().getMethods();
        for (Method method : methods) {
            JsMethod annotation = method.getAnnotation(JsMethod.class);
            if (annotation != null) {
                String name = annotation.name();
                // A comma goes before every name except the first, so the result has no trailing
                // separator, e.g.
                // "getSupportJsb,openDeeplink,openUrlOutSide,openChromeTab,openMarket" in some
                // order.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(name);
            }
        }
        retJson.addProperty("jsbList", sb.toString());
        data.getJsCall().sendResponse(JsResponse.success(retJson));
    }

    @JsMethod(
            name = "openDeeplink",
            permission = 0L
    )
    public void openDeeplink(JsRequestData jsRequestData) {
        Activity activity = jsRequestData.getActivity();
        // Without an activity the handler returns at once and the page receives no response at
        // all.
        if (activity == null) {
            return;
        }
        // A missing "url" key yields the null default, which the emptiness check treats the same
        // as an empty string.
        String url = JsonUtils.getString(jsRequestData.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            jsRequestData.getJsCall().sendResponse(JsResponse.error(-1, "url is empty."));
            return;
        }
        // The launcher's boolean alone chooses between success with no payload and error code -1.
        boolean ret = IntentLauncher.launchDeeplink(activity, url, url, -1);
        jsRequestData.getJsCall().sendResponse(ret ? JsResponse.success(null) : JsResponse.error(-1, "open error."));
    }

    @JsMethod(
            name = "openUrlOutSide",
            permission = 0L
    )
    public void openUrlOutSide(JsRequestData jsRequestData) {
        Activity activity = jsRequestData.getActivity();
        if (activity == null) {
            return;
        }
        String url = JsonUtils.getString(jsRequestData.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            jsRequestData.getJsCall().sendResponse(JsResponse.error(-1, "url is empty."));
            return;
        }
        // Same checks and replies as openDeeplink; only the launcher call differs.
        boolean ret = IntentLauncher.launchBrowser(activity, url, false);
        jsRequestData.getJsCall().sendResponse(ret ? JsResponse.success(null) : JsResponse.error(-1, "open error."));
    }

    @JsMethod(
            name = "openChromeTab",
            permission = 0L
    )
    public void openChromeTab(JsRequestData jsRequestData) {
        Activity activity = jsRequestData.getActivity();
        if (activity == null) {
            return;
        }
        String url = JsonUtils.getString(jsRequestData.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            jsRequestData.getJsCall()
                         .sendResponse(JsResponse.error(-1,
                                                        "url is empty."));
            return;
        }
        boolean ret = false;
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            CustomTabsLauncher.getInstance(activity)
                              .launchUrl(activity, url);
            // Success is reported as soon as launchUrl returns, because that call gives back no
            // result to check.
            ret = true;
        }
        jsRequestData.getJsCall()
                     .sendResponse(ret ? JsResponse.success(null) : JsResponse.error(-1, "open error."));
    }

    @JsMethod(
            name = "openMarket",
            permission = 0L
    )
    public void openMarket(JsRequestData jsRequestData) {
        Activity activity = jsRequestData.getActivity();
        if (activity == null) {
            return;
        }
        String url = JsonUtils.getString(jsRequestData.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            jsRequestData.getJsCall().sendResponse(JsResponse.error(-1, "url is empty."));
            return;
        }
        boolean ret = IntentLauncher.launchMarket(activity, url, url);
        jsRequestData.getJsCall().sendResponse(ret ? JsResponse.success(null) : JsResponse.error(-1, "open error."));
    }
}
