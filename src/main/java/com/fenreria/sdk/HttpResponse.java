package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * An answer of {@link OfflineHttpClient}: its status and headers, and its body open until {@link #close()}.
 */
public class HttpResponse {

    private final HttpURLConnection connection;
    private final int statusCode;

    public HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.statusCode = connection.getResponseCode();
    }

    public void close() {
        connection.disconnect();
    }

    /**
     * @return the body of a successful answer, or null
     */
    public InputStream getBody() {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the body's length, or -1 when the server did not say
     */
    public long getContentLength() {
        return connection.getContentLengthLong();
    }

    public Map<String, List<String>> getHeaders() {
        return connection.getHeaderFields();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] readBody() throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return IoUtils.readBytes(in);
        }
    }
}
