/*
 * Reads a stream to its end into bytes, or into text of a named charset.
 */
package com.fenreria.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class IoUtils {

    /**
     * Copies in 8192-byte chunks until read returns -1; the stream is left open for the caller to
     * close.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        while ((size = in.read(buffer)) != -1) {
            out.write(buffer, 0, size);
        }
        return out.toByteArray();
    }

    public static String readString(InputStream in, String charset) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException here, unlike the byte[]
        // overload below, which returns null.
        return new String(readBytes(in), charset);
    }

    /**
     * @return the text; null if the charset is unknown.
     */
    public static String readString(byte[] data, String charset) {
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
