/*
 * Keeps downloaded files in a "sdkassets" folder under the app's cache directory, each named by a
 * hash of its URL. A singleton creates the folder and sets the static directory path that every
 * other method builds its paths from. storeFile moves a temp file into place and then trims the
 * folder. getFile returns a cached file and refreshes its modified time. trimToSize deletes the
 * least recently modified files once the folder grows past 150 MiB.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class AssetCache {
    /**
     * Static, but assigned only in the constructor, so it is set once getInstance has created the
     * instance.
     */
    private static String cacheDirPath;
    /**
     * The name is the hex of String.hashCode plus the extension from UrlUtils. A negative hash
     * prints as eight hex digits in two's complement, and two URLs with the same hash share one
     * file.
     */
    public static String fileNameFor(String url) {
        return Integer.toHexString(url.hashCode()) + UrlUtils.getExtension(url);
    }
    private static AssetCache instance;
    private AssetCache(Context context) {
        cacheDirPath = (context.getCacheDir() != null
                ? context.getCacheDir()
                : context.getExternalCacheDir()) + File.separator + "sdkassets";
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
    }

    /**
     * The first caller's context fixes the directory; contexts passed on later calls are ignored.
     */
    public static AssetCache getInstance(Context context) {
        synchronized (AssetCache.class) {
            if (instance == null) {
                instance = new AssetCache(context);
            }
            return instance;
        }
    }



    /**
     * Refreshing the modified time on every read makes trimToSize evict the least recently used
     * files rather than the oldest written.
     */
    private synchronized void touchFile(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    public File storeFile(String url, File tempFile) {

        String fileName = fileNameFor(url);

        String cachePath = cacheDirPath
                + File.separator
                + fileName;

        File cacheFile = new File(cachePath);
        // Any earlier copy for the same URL is removed so renameTo can take its name. renameTo
        // reports failure by returning false rather than throwing, and then null is returned.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        boolean success = tempFile.renameTo(cacheFile);
        if (success) {
            trimToSize();
            return cacheFile;
        } else {
            return null;
        }


    }

    public String getCacheDirPath() {
        return cacheDirPath;
    }

    public File getFile(String url) {
        String fileName = fileNameFor(url);
        String cacheFilePath = cacheDirPath
                + File.separator
                + fileName;

        File file = new File(cacheFilePath);
        if (file.exists()) {
            touchFile(file);

            return file;
        }

        return null;
    }

    public synchronized void trimToSize() {
        File dir = new File(cacheDirPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        int cacheSize = 0;
        for (int i = 0; i < files.length; i++) {
            cacheSize += files[i].length();
        }

        // The limit is 150 * 1024 * 1024 = 157,286,400 bytes. Above it, 40% of the files plus one
        // are removed: with 20 files, (int)(8 + 1) = 9 of the least recently modified go.
        if (cacheSize > 1024 * 1024 * 150) {
            int needRemoveCount = (int)(0.4 * files.length + 1);

            // oldest files first
            Arrays.sort(files, new LastModifiedComparator());
            for (int i = 0; i < needRemoveCount; i++) {
                files[i].delete();
            }
        }
    }



    /**
     * Orders files by ascending last-modified time, so index 0 is the file touched longest ago.
     */
    private static class LastModifiedComparator implements Comparator<File> {
        public int compareLastModified(File firstFile, File secondFile) {
            if (firstFile.lastModified() > secondFile.lastModified()) {
                return 1;
            } else if (firstFile.lastModified() == secondFile.lastModified()) {
                return 0;
            }
            return -1;
        }

        @Override
        public int compare(File firstFile, File secondFile) {
            return compareLastModified(firstFile, secondFile);
        }
    }

}
