package com.fenreria.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The offline pages' GET. When the url is cached, it asks the server whether the file changed since its stored
 * Last-Modified, so that an unchanged file is answered 304 without a body.
 */
public class OfflineHttpClient {

    private final OfflineStore fileCache;

    public OfflineHttpClient(OfflineStore fileCache) {
        this.fileCache = fileCache;
    }

    /**
     * @return the answer, or null when the server could not be reached
     */
    public HttpResponse fetch(Context context, String url, Map<String, String> headers, long timeout) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout((int) timeout);
            conn.setReadTimeout((int) timeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            String lastModified = fileCache.getResourceFile(url) != null
                    ? OfflineStore.getHeaderValue(fileCache.loadHeaders(url), "Last-Modified") : null;
            if (lastModified != null) {
                conn.setRequestProperty("If-Modified-Since", lastModified);
            }
            return new HttpResponse(conn);
        } catch (IOException e) {
            return null;
        }
    }

    public HttpResponse requestHtml(Context context, String url, Map<String, String> headers, long timeout) {
        return fetch(context, url, headers, timeout);
    }

    public HttpResponse requestResource(Context context, String url, Map<String, String> headers, long timeout) {
        return fetch(context, url, headers, timeout);
    }
}
