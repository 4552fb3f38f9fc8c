/*
 * Serialises video ad loading for one key through a main-looper Handler that feeds a load queue
 * and a download queue. Only one load task runs at a time. A load task is either a preload that
 * fetches word lists, or an ad request served from the shared cache or, when the config is active,
 * from the network. Downloads of ads and word lists run at most two at once. Each finished task
 * posts a delayed message that processes the next one, and the preloading flag blocks overlapping
 * preloads.
 */
package com.fenreria.sdk.core.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fenreria.sdk.AdSessionState;
import com.fenreria.sdk.AdvertData;
import com.fenreria.sdk.AdvertDownloader;
import com.fenreria.sdk.ExpiringWordList;
import com.fenreria.sdk.AdAsset;
import com.fenreria.sdk.core.AdError;
import com.fenreria.sdk.core.AdLogger;
import com.fenreria.sdk.core.AdSdkManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class VideoAdLoader {

    private final String tag;
    /**
     * 工作队列
     */
    private final LoadQueue loadQueue = new LoadQueue();
    /**
     * 下载缓存队列
     */
    private final DownloadQueue downloadQueue = new DownloadQueue();
    /**
     * 正在工作的任务队列
     */
    private final List<LoadQueue.LoadTask> loadTasks = new LinkedList<>();
    /**
     * 正在工作的下载缓存任务队列
     */
    private final List<DownloadQueue.DownloadTask> downloadTasks = new LinkedList<>();
    /**
     * 缓存
     */
    private CacheQueue cache;
    private final String key;
    /**
     * Becomes true the first time an ad reaches a listener, from the cache or from a download, and
     * nothing here resets it. VideoCacheManager reads it through isCacheReady() before starting
     * its refresh timer.
     */
    private boolean cacheLoaded = false;
    /**
     * 是否正在等待异步预加载结果
     */
    private boolean preloading = false;
    private final AdLoader adLoader;

    public VideoAdLoader(String key, AdLoader adLoader) {
        this.key = key;
        this.adLoader = adLoader;
        this.tag = "VideoAdLoader-" + key;
    }

    /**
     * Message codes: 2 queues a load task, 3 queues a download task, 4 and 5 only process the load
     * or download queue, and 6 removes a listener's tasks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownloadQueue.DownloadTask task;
            switch (msg.what) {
                // No break here: once the task is queued the case falls through to 4, so the load
                // queue is processed at once; case 3 falls through to 5 the same way.
                case 2:
                    loadQueue.add((LoadQueue.LoadTask) msg.obj);
                case 4:
                    processLoadQueue();
                    break;
                case 3:
                    task = (DownloadQueue.DownloadTask) msg.obj;
                    downloadQueue.add(task);
                case 5:
                    processDownloadQueue();
                    break;
                case 6:
                    removeListener((AdLoadListener) msg.obj);
                    break;
            }
        }
    };

    private void queueAd(CachedAd cachedAd) {
        sendDownloadTask(new DownloadQueue.DownloadTask(cachedAd));
    }

    private void sendDownloadTask(DownloadQueue.DownloadTask task) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = task;
        handler.sendMessage(msg);
    }

    /**
     * The task is added to loadTasks before preload() runs, so processLoadQueue starts nothing
     * else until a callback removes it and schedules the next run.
     */
    private void startPreload(LoadQueue.LoadTask task) {
        loadTasks.add(task);
        task.preload(new PreloadListener() {
            @Override
            public void onFailure(AdError error) {
                AdLogger.log(tag, "preload, onAdLoadFailure.");
                preloading = false;
                if (task.getListener() != null) {
                    task.getListener().onFailure(error);
                }
                loadTasks.remove(task);
                scheduleLoadProcess();
            }

            @Override
            public void onPreloaded(AdSessionState sessionState, List<ExpiringWordList> words) {
                // The returned session config replaces this key's config only when its wid equals
                // the key.
                if (sessionState != null) {
                    if (TextUtils.equals(sessionState.getWid(), key)) {
                        VideoCacheManager.getInstance(key).setConfig(sessionState);
                    }
                }
                // Word lists are queued only until cache size plus newly queued items reaches the
                // current limit, which is read fresh on each pass. Example: with cache 2, limit 5
                // and four words, 2+0, 2+1 and 2+2 are below 5, so three are queued and the fourth
                // breaks the loop.
                boolean processed = false;
                int queued = 0;
                for (ExpiringWordList word : words) {
                    int preloadAllow = VideoCacheManager.getInstance(key).getConfig().getCurrent();
                    if (cache.size() + queued >= preloadAllow) {
                        break;
                    }
                    processed = true;
                    queued++;
                    queueItem(word);
                }
                // With nothing queued, no download will clear the flag, so it is cleared here.
                // Otherwise it stays set until a listener-less download finishes or fails.
                if (!processed) {
                    preloading = false;
                }
                loadTasks.remove(task);
                scheduleLoadProcess();
            }
        });
    }

    private void queueItem(ExpiringWordList wordList) {
        sendDownloadTask(new DownloadQueue.DownloadTask(wordList));
    }

    private void startCacheLoad(LoadQueue.LoadTask task) {
        loadTasks.add(task);
        // The task picks from a snapshot of the cache; the chosen entry is taken out of the live
        // cache only in onSuccess below.
        task.loadWithCache( cache.snapshot(), new AdLoadListener() {
                    @Override
                    public void onFailure(AdError error) {
                        AdLogger.log(tag, "loadAd by cache, onAdLoadFailure: " + error);
                        if (task.getListener() != null) {
                            task.getListener().onFailure(error);
                        }
                        loadTasks.remove(task);
                        scheduleLoadProcess();
                    }

                    @Override
                    public void onSuccess(CachedAd cachedAd) {
                        AdLoadListener listener = task.getListener();
                        if (listener != null) {
                            String creativeId = null;
                            String url = null;
                            AdvertData ad = cachedAd.getAd();
                            if (ad != null) {
                                creativeId = ad.getCrid();
                            }
                            AdAsset.Video data = cachedAd.getData();
                            if (data != null) {
                                url = data.getUrl();
                            }
                            // An ad without a creative id or video URL cannot be matched to a
                            // cache entry, so it fails with 4001.
                            if (TextUtils.isEmpty(creativeId) || TextUtils.isEmpty(url)) {
                                listener.onFailure(new ErrorInfo(4001, "No avaliable cache"));
                            } else {
                                // The entry is removed only if it is still in the cache, so later
                                // snapshots no longer offer it. If it has gone since the snapshot,
                                // for example through expiry eviction, the load fails with 4000.
                                ExpiringWordList found = cache.removeMatching(creativeId, url);
                                if (found != null) {
                                    listener.onSuccess(cachedAd);
                                    cacheLoaded = true;
                                    VideoCacheManager.getInstance(key).startIfActive();
                                } else {
                                    listener.onFailure(new ErrorInfo(4000, "No avaliable cache"));
                                }
                            }
                        }
                        loadTasks.remove(task);
                        scheduleLoadProcess();
                    }
                });
    }

    /**
     * Starts at most one load task. It returns while one is running, and returns without
     * rescheduling when the queue is empty. The next run then comes from a new message or from a
     * finished task's scheduleLoadProcess().
     */
    private void processLoadQueue() {
        if (loadTasks.size() > 0) {
            return;
        }
        LoadQueue.LoadTask task = loadQueue.poll();
        if (task == null) {
            return;
        }
        int type = task.getType();
        if (type == 1) {
            startPreload(task);
        } else if (type == 2) {
            // A non-empty cache is tried first. The network is used only when the cache is empty
            // and the config is active; otherwise the request fails at once with 4000.
            if (cache.size() > 0) {
                startCacheLoad(task);
            } else if (VideoCacheManager.getInstance(key).getConfig().isActive()) {
                startNetworkLoad(task);
            } else {
                AdLogger.log(tag, "loadAd, no cache, and not allow cache empty");
                AdLoadListener listener = task.getListener();
                if (listener != null) {
                    listener.onFailure(new ErrorInfo(4000, "No avaliable cache"));
                }
                scheduleLoadProcess();
            }
        } else {
            scheduleLoadProcess();
        }
    }

    private void startNetworkLoad(LoadQueue.LoadTask task) {
        loadTasks.add(task);
        task.loadAd(new AdLoadListener() {
            @Override
            public void onFailure(AdError error) {
                AdLogger.log(tag, "loadAd without cache, onAdLoadFailure: " + error);
                if (task.getListener() != null) {
                    task.getListener().onFailure(error);
                }
                loadTasks.remove(task);
                scheduleLoadProcess();
            }

            @Override
            public void onSuccess(CachedAd cachedAd) {
                // The caller is not notified here. Its listener is attached to the ad, the ad is
                // queued for download, and the load slot is freed straight away.
                cachedAd.setListener(task.getListener());
                queueAd(cachedAd);
                loadTasks.remove(task);
                scheduleLoadProcess();
            }
        });
    }

    /**
     * Drops every queued load and download task for this listener, matched by identity. It also
     * cancels at most one running task of each kind; a freed slot triggers another delayed
     * processing run.
     */
    private void removeListener(AdLoadListener listener) {
        if (listener == null) {
            return;
        }
        loadQueue.removeByListener(listener);
        for (Iterator<LoadQueue.LoadTask> it = loadTasks.iterator(); it.hasNext(); ) {
            LoadQueue.LoadTask task = it.next();
            if (listener == task.getListener()) {
                task.cancel();
                it.remove();
                scheduleLoadProcess();
                break;
            }
        }
        downloadQueue.removeByListener(listener);
        for (Iterator<DownloadQueue.DownloadTask> it = downloadTasks.iterator(); it.hasNext(); ) {
            DownloadQueue.DownloadTask task = it.next();
            if (listener == task.getListener()) {
                task.cancel();
                it.remove();
                scheduleDownloadProcess();
                break;
            }
        }
    }

    private void processDownloadQueue() {
        // Returns only when two or more downloads are running, so up to two run at once.
        if (downloadTasks.size() > 1) {
            return;
        }
        DownloadQueue.DownloadTask task = downloadQueue.poll();
        if (task == null) {
            return;
        }
        // With a listener, the result goes to that listener. Without one, the download counts as
        // preload output, so each failure path either notifies the listener or clears preloading.
        final AdLoadListener listener = task.getListener();
        Context context = AdSdkManager.getInstance().getContext();
        if (context == null) {
            if (listener != null) {
                listener.onFailure(new ErrorInfo(5008, "Sdk initialize error, context is null."));
            } else {
                preloading = false;
            }
            scheduleDownloadProcess();
            return;
        }
        String uri = task.getUrl();
        // Only a non-empty URL that URLUtil accepts is downloaded; anything else fails with 4001
        // without taking a download slot.
        if (!TextUtils.isEmpty(uri) && URLUtil.isValidUrl(uri)) {
            downloadTasks.add(task);
            task.download(context, new AdvertDownloader.DownloadCallback() {
                @Override
                public void onError(String url) {
                    AdLogger.log(tag, "download error; " + url);
                    if (listener != null) {
                        listener.onFailure(new ErrorInfo(5008, "Video download error."));
                    } else {
                        preloading = false;
                    }
                    downloadTasks.remove(task);
                    scheduleDownloadProcess();
                }

                @Override
                public void onSuccess(String url, String filePath) {
                    if (listener != null) {
                        listener.onSuccess(task.getCachedAd());
                        cacheLoaded = true;
                        VideoCacheManager.getInstance(key).startIfActive();
                    } else {
                        // A listener-less download ends the preload wait and stores its word list,
                        // if any, in the cache.
                        if (preloading) {
                            preloading = false;
                        }
                        if (task.getItem() != null) {
                            cache.put(task.getItem());
                        }
                    }
                    // Runs after every successful download, so the cache is topped up again
                    // whenever it is below the configured total.
                    VideoCacheManager.getInstance(key).checkPreload();
                    downloadTasks.remove(task);
                    scheduleDownloadProcess();
                }
            });
        } else {
            if (listener != null) {
                listener.onFailure(new ErrorInfo(4001, "Invalid data format."));
            } else {
                preloading = false;
            }
            scheduleDownloadProcess();
        }
    }

    private void postLoadTask(LoadQueue.LoadTask task) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = task;
        handler.sendMessage(msg);
    }

    private void postCancel(AdLoadListener listener) {
        Message msg = new Message();
        msg.what = 6;
        msg.obj = listener;
        handler.sendMessage(msg);
    }

    /**
     * Follow-up processing waits one second for loads and two seconds for downloads, so each
     * finished task is followed by a pause.
     */
    private void scheduleLoadProcess() {
        handler.sendEmptyMessageDelayed(4, 1000);
    }

    private void scheduleDownloadProcess() {
        handler.sendEmptyMessageDelayed(5, 2000);
    }

    /**
     * The flag is set before posting, so further calls are skipped until the preload fails, queues
     * nothing, or a listener-less download ends. The preload task carries no listener.
     */
    void preload() {
        if (preloading) {
            AdLogger.log(tag, "preload, has not finished preload task.");
            return;
        }
        preloading = true;
        postLoadTask(new LoadQueue.LoadTask(key, adLoader, 1, null));
    }

    /**
     * Must be called before any load message is handled, since processLoadQueue and the preload
     * callback read cache.size().
     */
    void setCache(CacheQueue cache) {
        this.cache = cache;
    }

    /**
     * Queues a type 2 task; the listener is called later from a callback, not during this call.
     */
    void loadAd(AdLoadListener listener) {
        postLoadTask(new LoadQueue.LoadTask(key, adLoader, 2, listener));
    }

    /**
     * The removal is posted instead of run directly, so it runs on the handler after any load
     * already posted for the same listener.
     */
    void cancel(AdLoadListener listener) {
        if (listener == null) {
            return;
        }
        postCancel(listener);
    }

    boolean isCacheReady() {
        return cacheLoaded;
    }
}
