/*
 * Extends AdWebView so that, once attached, pages can call a native "close" method through a
 * bridge registered as "xblocal". startLoad also records the requested URL in startOriginUrl after
 * the base load has started.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.fenreria.sdk.core.web.jsbridge.JsMethod;
import com.fenreria.sdk.core.web.jsbridge.JsRequestData;
import com.fenreria.sdk.core.web.jsbridge.JsResponse;
import com.fenreria.sdk.core.web.jsbridge.JsTarget;
import com.google.gson.JsonObject;

public class AdActivityView extends AdWebView {

    private final JsTarget bridgeApi = new JsbApi() {
        // With no listener set this does nothing, so the page gets no reply; otherwise it answers
        // with an empty JSON success before notifying the listener.
        @JsMethod(name = "close", permission = 0L)
        public void close(JsRequestData rq) {
            if (listener != null) {
                JsResponse rsp = JsResponse.success(new JsonObject());
                rq.getJsCall().sendResponse(rsp);
                listener.onMarketOpened();
            }
        }
    };

    public AdActivityView(Context context) {
        super(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void attach(Activity activity, View container, ProgressBar progressBar) {
        super.attach(activity, container, progressBar);
        // Runs after super.attach, so the bridge is added to a view that the base class has
        // already attached.
        registerBridge("xblocal", bridgeApi);
    }

    @Override
    public void startLoad(String url) {
        super.startLoad(url);
        startOriginUrl = url;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public static abstract class ActionListener implements AdWebView.WebViewListener {

    }
}
