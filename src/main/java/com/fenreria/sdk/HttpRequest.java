/*
 * Sends one HTTP request described by an HttpRequestBuilder. open() applies the method, the
 * timeout and the headers, and records the live connection so cancel() from another thread can
 * disconnect it. The POST paths write the body, read the answer as UTF-8 text and then disconnect;
 * the GET path hands the open body to the caller. Status codes of 400 and above come back as a
 * response with the error stream's content, not as an exception.
 */
package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain HTTP request on {@link HttpURLConnection}: a GET for a stream, a POST of a body or of form params.
 */
public class HttpRequest {

    private final HttpRequestBuilder builder;
    /**
     * Volatile because cancel() may run on a different thread from the request.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled = false;

    private HttpRequest(HttpRequestBuilder builder) {
        this.builder = builder;
    }

    public void cancel() {
        // Set before disconnecting, so a request that has not opened yet fails in open() instead.
        cancelled = true;
        // A local copy, so the field cannot turn null between the check and the disconnect.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * GET the url, the body left open for the caller to read and close.
     */
    public HttpResponse<InputStream> requestStream() throws IOException {
        HttpURLConnection conn = open("GET");
        int code = conn.getResponseCode();
        // getErrorStream can return null, and the response body is then null.
        InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        // the body is the caller's now: a later cancel() (an Rx chain disposing on its first element) leaves it open
        connection = null;
        return new HttpResponse<>(code, body);
    }

    /**
     * POST the body and read the answer as text.
     */
    public HttpResponse<String> requestWithBody() throws IOException {
        return post(builder.body);
    }

    /**
     * POST the params as a form and read the answer as text.
     */
    public HttpResponse<String> requestWithParams() throws IOException {
        StringBuilder form = new StringBuilder();
        // i + 1 < length drops a trailing key that has no value, so {"a", "1", "b"} sends "a=1".
        for (int i = 0; i + 1 < builder.params.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(builder.params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(builder.params[i + 1]), "UTF-8"));
        }
        // Set on the shared builder, so it replaces any Content-Type given before and stays for
        // later requests built from the same builder.
        builder.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return post(form.toString().getBytes("UTF-8"));
    }

    public HttpResponse<String> execute() throws IOException {
        return requestWithBody();
    }

    private HttpResponse<String> post(byte[] body) throws IOException {
        HttpURLConnection conn = open("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            // A null body sends an empty POST.
            os.write(body != null ? body : new byte[0]);
        }
        int code = conn.getResponseCode();
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        try {
            // The whole answer is read before the finally block disconnects, and the disconnect
            // still runs when reading throws.
            return new HttpResponse<>(code, in != null ? IoUtils.readString(in, "utf-8") : null);
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String method) throws IOException {
        // A request that has been cancelled refuses to open a new connection.
        if (cancelled) {
            throw new IOException("request cancelled");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(builder.url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(builder.timeout);
        conn.setReadTimeout(builder.timeout);
        for (Map.Entry<String, String> header : builder.headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // Recorded so cancel() can reach the connection while it is in use.
        connection = conn;
        return conn;
    }

    public static class HttpRequestBuilder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * One value, in milliseconds, serves as both the connect timeout and the read timeout.
         */
        private int timeout = 15000;
        private byte[] body;
        /**
         * Starts empty, so requestWithParams without any params sends an empty form.
         */
        private String[] params = new String[0];

        public HttpRequestBuilder(String url) {
            this.url = url;
        }

        public HttpRequestBuilder timeout(int timeoutMs) {
            this.timeout = timeoutMs;
            return this;
        }

        public HttpRequestBuilder header(String name, String value) {
            // Insertion order is kept, and the same name given again replaces the earlier value.
            headers.put(name, value);
            return this;
        }

        public HttpRequestBuilder addHeader(String name, String value) {
            return header(name, value);
        }

        public HttpRequestBuilder body(byte[] body) {
            this.body = body;
            return this;
        }

        public HttpRequestBuilder setBody(byte[] body) {
            return body(body);
        }

        /**
         * @param params alternating keys and values
         */
        public HttpRequestBuilder params(String[] params) {
            this.params = params;
            return this;
        }

        public HttpRequest build() {
            // The request keeps the builder itself, so changes made to the builder afterwards also
            // affect this request.
            return new HttpRequest(this);
        }
    }

    public static class HttpResponse<T> {
        public final int code;
        public final T body;

        public HttpResponse(int code, T body) {
            this.code = code;
            this.body = body;
        }
    }
}
