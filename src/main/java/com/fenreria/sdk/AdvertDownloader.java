/*
 * Downloads ad assets into a local cache, with at most one download in flight per URL, and reports
 * the result to every callback registered for that URL. download records callbacks in
 * callbacksByUrl, whose key also marks a download as running. startDownload answers from
 * AssetCache when it can. Otherwise it fetches the body on an IO thread, streams it to a .tmp file
 * through saveStream and passes that file to AssetCache.storeFile. Results are observed on the
 * main thread, where notifySuccess or notifyError fire the callbacks and drop the key, so a later
 * call starts afresh.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.AdLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class AdvertDownloader {

    /**
     * Copies input to path in 8 KB blocks and stops early once the subscriber disposes. The file
     * is emitted and completed only if the subscriber is still attached, and an error after
     * disposal is printed rather than emitted. Both streams are closed in every outcome, including
     * failure.
     */
    public static ObservableOnSubscribe<File> saveStream(InputStream input, String path) {
        return new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) {
                File file = new File(path);
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int size;
                    while (!emitter.isDisposed() && (size = input.read(buffer)) != -1) {
                        os.write(buffer, 0, size);
                    }
                    os.flush();
                    if (!emitter.isDisposed()) {
                        emitter.onNext(file);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
                finally {
                    try {
                        input.close();
                    } catch (Exception e) {}
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {}
                    }
                }
            }
        };
    }

    private static final String logTag = "r";

    private static AdvertDownloader instance;
    /**
     * A present key means a download is running, and its value may be null when no caller supplied
     * a callback. CopyOnWriteArrayList lets a callback be removed while a notify loop iterates
     * without a ConcurrentModificationException.
     */
    private final Map<String, List<DownloadCallback>> callbacksByUrl = new HashMap<>();

    private AdvertDownloader() {}

    public static AdvertDownloader getInstance() {
        if (instance == null) {
            instance = new AdvertDownloader();
        }
        return instance;
    }

    private void startDownload(final Context context, final String url) {
        final AssetCache assetCache = AssetCache.getInstance(context);
        File cacheFile = assetCache.getFile(url);
        // A cache hit notifies synchronously, so callbacks can fire before download() returns.
        if (cacheFile != null) {
            notifySuccess(url, cacheFile.getAbsolutePath());
            return;
        }
        // isValidUrl already passed in download(), so this rejects valid URLs whose scheme is not
        // http or https.
        if (!URLUtil.isNetworkUrl(url)) {
            AdLogger.log(logTag, "invalid url: " + url);
            notifyError(url);
            return;
        }
        final String tmpPath = new File(assetCache.getCacheDirPath(),
                AssetCache.fileNameFor(url) + ".tmp").getAbsolutePath();

        Observable.create(RequestFactory.downloadStream(url))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpRequest.HttpResponse<InputStream>, ObservableSource<File>>() {
                    public ObservableSource<File> convert(HttpRequest.HttpResponse<InputStream> response) {
                        if (response.code == HttpURLConnection.HTTP_OK) {
                            return Observable.create(AdvertDownloader.saveStream(response.body, tmpPath))
                                    .map(file -> assetCache.storeFile(url, file))
                                    .subscribeOn(Schedulers.io());
                        }
                        // Any status other than 200, including other 2xx codes, becomes an error
                        // and reaches handleError.
                        return Observable.error(new Throwable(""));
                    }

                    @Override
                    public ObservableSource<File> apply(HttpRequest.HttpResponse<InputStream> response) {
                        return convert(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<File>() {
                            public void onDownloaded(File file) {
                                // storeFile's result is checked on disk, and a missing file is
                                // reported as an error instead of a success.
                                if (file.exists()){
                                    notifySuccess(url, file.getAbsolutePath());
                                } else {
                                    notifyError(url);
                                }
                            }

                            @Override
                            public void accept(File file) {
                                onDownloaded(file);
                            }
                        },
                        throwable -> handleError(url,tmpPath,throwable)
                );

    }

    private void notifySuccess(String url, String destPath) {
        List<DownloadCallback> callbacks = callbacksByUrl.get(url);
        if (callbacks != null) {
            for (DownloadCallback callback : callbacks) {
                callback.onSuccess(url, destPath);
            }
        }

        // Removing the key ends the in-flight state, so the next download() for this URL performs
        // a new cache lookup or fetch.
        callbacksByUrl.remove(url);
    }

    private void handleError(String url,String path, Throwable error) {
        File tmpFile = new File(path);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        notifyError(url);
    }

    private void notifyError(String url) {
        List<DownloadCallback> callbacks = callbacksByUrl.get(url);
        if (callbacks != null) {
            for (DownloadCallback callback : callbacks) {
                callback.onError(url);
            }
        }

        callbacksByUrl.remove(url);
    }

    public void download(Context context, String url, DownloadCallback callback) {
        if (url == null || !URLUtil.isValidUrl(url)) {
            return;
        }

        // A download is already running, so only the callback is attached. The list is created if
        // the first caller passed null, and a duplicate callback is skipped.
        if (callbacksByUrl.containsKey(url)) {
            if (callback != null) {
                List<DownloadCallback> callbacks = callbacksByUrl.get(url);
                if (callbacks == null) {
                    callbacks = new CopyOnWriteArrayList<>();
                }
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
                callbacksByUrl.put(url, callbacks);
            }

            return;
        }

        List<DownloadCallback> callbacks = null;
        if (callback != null) {
            callbacks = new CopyOnWriteArrayList<>();
            callbacks.add(callback);
        }
        // The key is stored even with a null list, so later calls see the download as in flight
        // and do not start a second one.
        callbacksByUrl.put(url, callbacks);

        startDownload(context, url);
    }

    public void removeCallback(String url, DownloadCallback callback) {
        if (url == null || !URLUtil.isValidUrl(url)) {
            return;
        }
        if (!callbacksByUrl.containsKey(url)) {
            return;
        }
        List<DownloadCallback> callbacks = callbacksByUrl.get(url);
        if (callbacks != null) {
            // This only detaches the callback. The download continues, and the key stays until it
            // finishes.
            callbacks.remove(callback);
        }
    }

    public boolean isDownloading(String url) {
        if (url == null) return false;
        return callbacksByUrl.containsKey(url);
    }

    public interface DownloadCallback {
        void onSuccess(String url, String destPath);
        void onError(String url);
    }
}
