package com.fenreria.sdk;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Answers the web view's requests of an offline page: the page from the network, kept in the cache, or from the
 * cache when it is fresh or the network is gone; its resources from the cache.
 */
public class ResourceInterceptor {

    /**
     * @param pageUrl   the url of the page being loaded
     * @param permitted whether the host lets the page be cached for offline use
     * @return the answer, or null to let the web view load the url itself
     */
    public static WebResourceResponse intercept(WebView view, String url, String pageUrl, boolean permitted) {
        Context context = view.getContext();
        ConfigApi configApi = ConfigApi.getInstance(context);
        WebResourceCache cache = configApi.getResourceCache();
        OfflineStore fileCache = configApi.getFileCache();
        InputStream stream = null;
        if (DomainUtils.isSameUrl(DomainUtils.stripQuery(url), DomainUtils.stripQuery(pageUrl))) {
            if (!fileCache.isCacheExpired(url) || !NetworkUtils.isNetworkAvailable(context)) {
                stream = cache.openResource(url);
            }
            if (stream == null) {
                stream = cache.openUrl(url, null, permitted);
                if (permitted) {
                    configApi.fetchConfig(url, null);
                }
            }
        } else {
            stream = cache.readResourceFromCache(pageUrl, url);
            if (stream == null) {
                stream = cache.openResource(url);
            }
        }
        if (stream == null) {
            return null;
        }
        Map<String, List<String>> headers = stream instanceof WebResourceCache.BufferedSourceStream
                ? ((WebResourceCache.BufferedSourceStream) stream).getResponseHeaders() : fileCache.loadHeaders(url);
        String mimeType = null;
        String encoding = null;
        String contentType = getHeader(headers, "Content-Type");
        if (contentType != null) {
            String[] parts = contentType.split(";");
            mimeType = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    encoding = part.substring("charset=".length());
                }
            }
        }
        return new WebResourceResponse(mimeType, encoding, stream);
    }

    private static String getHeader(Map<String, List<String>> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
        }
        return null;
    }
}
