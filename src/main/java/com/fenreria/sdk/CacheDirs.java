package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;

/**
 * The offline pages' cache directory: the cached files, their stored headers and the pages' configs, each file
 * named after its url.
 */
public class CacheDirs {

    private static final String CACHE_DIR_NAME = "fenreria_offline";

    public static void deleteCacheFile(Context context, String name) {
        String root = getCacheRoot(context);
        if (root != null) {
            new File(root, name).delete();
        }
    }

    /**
     * @return the path of the cached page, or null when it is not cached
     */
    public static String findHtmlPath(String cacheDir, String url, boolean ignoreQuery) {
        return getResourcePath(cacheDir, url, ignoreQuery);
    }

    public static String getCacheDir(Context context) {
        return getCacheRoot(context);
    }

    /**
     * @return the directory of the pages' configs
     */
    public static String getCachePath(Context context) {
        return getCacheRoot(context);
    }

    /**
     * @return the cache directory, made when missing; null when it cannot be made
     */
    public static String getCacheRoot(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * @return the bytes of all the files in the cache directory
     */
    public static long getCacheSize(Context context) {
        String root = getCacheRoot(context);
        File[] files = root != null ? new File(root).listFiles() : null;
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * @return the path of the url's cached file, or null when it is not cached
     */
    public static String getResourcePath(String cacheDir, String url, boolean ignoreQuery) {
        File file = new File(cacheDir, toFileName(url, ignoreQuery));
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /**
     * @param ignoreQuery whether urls that differ only in their query share the name
     * @return the MD5 of the url in hex
     */
    public static String toFileName(String url, boolean ignoreQuery) {
        String key = ignoreQuery ? DomainUtils.stripQuery(url) : url;
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Marks the file as just used.
     */
    public static void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Sorts files newest first.
     */
    public static class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Long.compare(b.lastModified(), a.lastModified());
        }
    }
}
