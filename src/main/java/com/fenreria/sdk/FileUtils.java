/*
 * Every read goes through IoUtils.readString, and every write goes through one private method that
 * opens a FileOutputStream to overwrite or to append. The other overloads only turn a charset name
 * into a Charset, or text into bytes.
 */
package com.fenreria.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads and writes a whole file's text or bytes.
 */
public class FileUtils {

    public static String readFile(File file, String charset) throws IOException {
        // The stream is closed even when decoding the text throws.
        try (InputStream in = new FileInputStream(file)) {
            return IoUtils.readString(in, charset);
        }
    }

    public static String readString(File file, String charset) throws IOException {
        return readFile(file, charset);
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        write(file, data, false);
    }

    public static void writeFile(File file, String text, Charset charset, boolean append) throws IOException {
        write(file, text.getBytes(charset), append);
    }

    public static void writeFile(File file, String text, String charset) throws IOException {
        // Overwrites the file rather than appending to it.
        writeString(file, text, charset, false);
    }

    public static void writeString(File file, String text, String charset, boolean append) throws IOException {
        // Charset.forName throws an unchecked exception for an unknown or unsupported name, not an
        // IOException.
        writeFile(file, text, Charset.forName(charset), append);
    }

    private static void write(File file, byte[] data, boolean append) throws IOException {
        // Without append the file is truncated. A missing file is created, but its parent
        // directory must already exist.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        }
    }
}
