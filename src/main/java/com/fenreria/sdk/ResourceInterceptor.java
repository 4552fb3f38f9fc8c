package com.fenreria.sdk;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class ResourceInterceptor {
    public static WebResourceResponse intercept(WebView view, String url, String pageUrl, boolean permitted) { throw new UnsupportedOperationException("issue 7"); }
}
