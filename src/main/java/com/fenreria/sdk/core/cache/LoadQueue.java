/*
 * Holds pending load requests in FIFO order. Each LoadTask binds a key, an AdLoader and an integer
 * type, and forwards to one of the loader's three calls, keeping the returned Cancelable so a
 * later cancel can stop it. The listener given at construction is the one removeByListener
 * matches, and it may differ from the listener passed into loadAd or loadWithCache.
 */
package com.fenreria.sdk.core.cache;

import com.fenreria.sdk.ExpiringWordList;

import java.util.LinkedList;
import java.util.List;

class LoadQueue {

    static class LoadTask {

        private final String key;
        private final AdLoader adLoader;
        private final int type;
        private Cancelable cancelable;
        private AdLoadListener listener;

        public LoadTask(String key, AdLoader adLoader, int type, AdLoadListener listener) {
            this.key = key;
            this.adLoader = adLoader;
            this.type = type;
            this.listener = listener;
        }

        public int getType() {
            return type;
        }

        /**
         * Overwrites any earlier handle, so cancel reaches only the latest load started through
         * this task.
         */
        public void loadAd(AdLoadListener listener) {
            this.cancelable = adLoader.loadAd(key, listener);
        }

        /**
         * The returned handle is not stored, so for a preload cancel only clears the listener.
         */
        public void preload(PreloadListener listener) {
            adLoader.preload(key, listener);
        }

        public void loadWithCache(List<ExpiringWordList> words, AdLoadListener listener) {
            this.cancelable = adLoader.loadWithCache(key, words, listener);
        }

        public AdLoadListener getListener() {
            return listener;
        }

        /**
         * Nulling the handle makes a second cancel do nothing.
         */
        public void cancel() {
            if (cancelable != null) {
                cancelable.cancel();
                cancelable = null;
            }
            listener = null;
        }
    }

    private final List<LoadTask> tasks = new LinkedList<>();

    LoadTask poll() {
        if (tasks.size() > 0) {
            LoadTask task = tasks.get(0);
            tasks.remove(task);
            return task;
        }
        return null;
    }

    void add(LoadTask task) {
        tasks.add(task);
    }

    /**
     * Compares by identity against each task's construction-time listener. Because cancel sets
     * that listener to null, passing null matches the first canceled task, or the first task built
     * with a null listener.
     */
    boolean removeByListener(AdLoadListener listener) {
        for (LoadTask task : tasks) {
            if (task.getListener() == listener) {
                tasks.remove(task);
                return true;
            }
        }
        return false;
    }
}
