package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

public class CacheDirs {
    public static void deleteCacheFile(Context context, String name) { throw new UnsupportedOperationException("issue 7"); }
    public static String findHtmlPath(String cacheDir, String url, boolean x) { throw new UnsupportedOperationException("issue 7"); }
    public static String getCacheDir(Context context) { throw new UnsupportedOperationException("issue 7"); }
    public static String getCachePath(Context context) { throw new UnsupportedOperationException("issue 7"); }
    public static String getCacheRoot(Context context) { throw new UnsupportedOperationException("issue 7"); }
    public static long getCacheSize(Context context) { throw new UnsupportedOperationException("issue 7"); }
    public static String getResourcePath(String cacheDir, String url, boolean x) { throw new UnsupportedOperationException("issue 7"); }
    public static String toFileName(String url, boolean x) { throw new UnsupportedOperationException("issue 7"); }
    public static void touch(File file) { throw new UnsupportedOperationException("issue 7"); }

    public static class LastModifiedComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) { throw new UnsupportedOperationException("issue 7"); }
    }
}
