package com.fenreria.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    public void close() { throw new UnsupportedOperationException("issue 7"); }
    public InputStream getBody() { throw new UnsupportedOperationException("issue 7"); }
    public long getContentLength() { throw new UnsupportedOperationException("issue 7"); }
    public Map<String, List<String>> getHeaders() { throw new UnsupportedOperationException("issue 7"); }
    public int getStatusCode() { throw new UnsupportedOperationException("issue 7"); }
    public byte[] readBody() throws IOException { throw new UnsupportedOperationException("issue 7"); }
}
