/*
 * Holds pending downloads in FIFO order. Each DownloadTask wraps either a cached ad, whose video
 * URL is fetched, or a word list, whose name serves as the URL. download passes that URL and a
 * callback to the AdvertDownloader singleton, and cancel later unregisters that same callback.
 * removeByListener lets a caller drop a task that is still queued, matched by the listener on its
 * cached ad.
 */
package com.fenreria.sdk.core.cache;

import android.content.Context;

import com.fenreria.sdk.AdvertDownloader;
import com.fenreria.sdk.ExpiringWordList;

import java.util.LinkedList;
import java.util.List;

class DownloadQueue {

    private final List<DownloadTask> tasks = new LinkedList<>();

    /**
     * Takes the task at the head, or returns null when the queue is empty.
     */
    DownloadTask poll() {
        if (tasks.size() > 0) {
            DownloadTask task = tasks.get(0);
            tasks.remove(task);
            return task;
        }
        return null;
    }

    void add(DownloadTask downloadTask) {
        tasks.add(downloadTask);
    }

    /**
     * Compares by identity, and skips tasks built from a word list because they have no cached ad.
     * Only the first match is removed, and the method returns at once instead of continuing over
     * the modified list.
     */
    boolean removeByListener(AdLoadListener listener) {
        for (DownloadTask task : tasks) {
            if (task.getCachedAd() != null) {
                AdLoadListener loadListener = task.getCachedAd().getListener();
                if (loadListener == listener) {
                    tasks.remove(task);
                    return true;
                }
            }
        }
        return false;
    }

    static class DownloadTask {

        /**
         * Each constructor sets only one of cachedAd and item; the other stays null.
         */
        private CachedAd cachedAd;
        private ExpiringWordList item;
        private AdvertDownloader.DownloadCallback callback;

        public DownloadTask(CachedAd cachedAd) {
            this.cachedAd = cachedAd;
        }

        public DownloadTask(ExpiringWordList item) {
            this.item = item;
        }

        public ExpiringWordList getItem() {
            return item;
        }

        public void download(Context context, AdvertDownloader.DownloadCallback callback) {
            // Kept so that cancel can unregister this exact callback.
            this.callback = callback;
            AdvertDownloader.getInstance().download(context, getUrl(), callback);
        }

        public CachedAd getCachedAd() {
            return cachedAd;
        }

        public AdLoadListener getListener() {
            return cachedAd != null ? cachedAd.getListener() : null;
        }

        /**
         * The word list's name takes priority when one is present. A cached ad with no video asset
         * yields null.
         */
        public String getUrl() {
            if (item != null) {
                return item.getName();
            } else if (cachedAd != null && cachedAd.getData() != null){
                return cachedAd.getData().getUrl();
            }
            return null;
        }

        /**
         * If download has not run yet, callback is null, so only the listener is cleared.
         */
        public void cancel() {
            if (cachedAd != null) {
                cachedAd.setListener(null);
            }
            String url = getUrl();
            if (url != null && callback != null) {
                AdvertDownloader.getInstance().removeCallback(url, callback);
            }
        }
    }
}
