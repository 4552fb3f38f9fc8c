package com.fenreria.sdk;

import android.content.Context;

import java.util.Map;

public class OfflineHttpClient {
    public HttpResponse fetch(Context context, String url, Map<String, String> headers, long timeout) { throw new UnsupportedOperationException("issue 7"); }
    public HttpResponse requestHtml(Context context, String url, Map<String, String> headers, long timeout) { throw new UnsupportedOperationException("issue 7"); }
    public HttpResponse requestResource(Context context, String url, Map<String, String> headers, long timeout) { throw new UnsupportedOperationException("issue 7"); }
}
