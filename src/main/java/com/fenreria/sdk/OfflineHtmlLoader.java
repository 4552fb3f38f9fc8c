/*
 * Downloads an H5 page and the static resources it references into a local store for offline use,
 * and records each asset's URL and local path in an OfflineConfig. load runs an RxJava chain:
 * fetchHtml gets the HTML from a fresh cache, the network or a stale cache; parseResources
 * extracts img, link, script and style URLs; getOfflinePath finds or downloads each one; and
 * parseCssUrls scans CSS files for background images, which are downloaded too. loadRecord and
 * fromCache belong to the current load call, which resets them before any fetch runs. On
 * completion the record is saved through the config manager and the listener is told.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class OfflineHtmlLoader {

    private static final String LOG_TAG = "p2";

    /**
     * Fluent wrapper that creates the loader up front; setListener changes that same instance, so
     * build returns it with the last listener set.
     */
    public static class Builder {
        private final OfflineHtmlLoader target;

        public Builder(Context context, OfflineConfigManager store, OfflineHttpClient httpClient,
                       OfflineStore fileCache) {
            this.target = new OfflineHtmlLoader(context, store, httpClient, fileCache);
        }

        public Builder setListener(Listener listener) {
            target.listener = listener;
            return this;
        }

        public OfflineHtmlLoader build() {
            return target;
        }
    }

    private final Context context;
    private final OfflineConfigManager store;
    private final OfflineHttpClient httpClient;

    private Listener listener;
    private String pageUrl;
    private final OfflineStore fileCache;
    /**
     * Replaced at the start of every load; fetchHtml and readCachedBytes write into it, so they
     * must not run before load has created it.
     */
    private OfflineConfig loadRecord;
    /**
     * Set to true once the HTML came from a local file; getOfflinePath then returns any cached
     * resource file before it checks expiry or asks the network.
     */
    private boolean fromCache = false;

    public OfflineHtmlLoader(Context context, OfflineConfigManager store,
                             OfflineHttpClient httpClient, OfflineStore fileCache) {
        this.context = context;
        this.store = store;
        this.httpClient = httpClient;
        this.fileCache = fileCache;
    }

    public static Set<String> parseResources(final String pageUrl, byte[] page,
                                             String[] ignoreTags) {
        // 需要忽略下载资源的标签
        Set<String> ignoreSet = new HashSet<>();
        if (ignoreTags != null && ignoreTags.length > 0) {
            ignoreSet.addAll(Arrays.asList(ignoreTags));
        }
        final Set<String> resources = new HashSet<>();
        String html = IoUtils.readString(page, "utf-8");
        if (html != null) {
            final boolean canLoadImg = !ignoreSet.contains("img");
            final boolean canLoadLink = !ignoreSet.contains("link");
            final boolean canLoadScript = !ignoreSet.contains("script");
            final boolean canLoadStyle = !ignoreSet.contains("style");
            HtmlTagParser.parse(html, new HtmlTagParser.TagHandler() {
                @Override
                public boolean handleTag(boolean opening, String tag,
                                         Editable output, Attributes attributes) {
                    if (opening) {
                        String target = null;
                        if ("img".equals(tag) && canLoadImg) {
                            target = HtmlTagParser.getAttribute(attributes, "src");
                        } else if ("link".equals(tag) && canLoadLink) {
                            target = HtmlTagParser.getAttribute(attributes, "href");
                        } else if (("script".equals(tag) && canLoadScript)
                                || ("style".equals(tag) && canLoadStyle)) {
                            target = HtmlTagParser.getAttribute(attributes, "src");
                        }
                        if (target != null) {
                            target = OfflineHtmlLoader.resolveUrl(pageUrl, target);
                            if (target != null) {
                                resources.add(target);
                            }
                        }
                    }
                    return false;
                }
            });
        }
        return resources;
    }

    /**
     * Returns the page's HTML bytes, or null. A cache entry that hasn't expired is used without a
     * request. Otherwise the network is asked with a 10-second timeout, and with no response the
     * cached file is used even if expired. A 304 reuses the cached bytes and refreshes the headers
     * and the HTML asset's update time. A 2xx body is stored with its headers and recorded as a
     * new asset. Any other status, or a 2xx body that can't be read, gives null, which load turns
     * into an error.
     */
    private byte[] fetchHtml(final String url) {
        byte[] localFile;
        if (!fileCache.isCacheExpired(url)) {
            localFile = readCachedBytes(url);
            if (localFile != null) {
                fromCache = true;
                return localFile;
            }
        }
        HttpResponse response = httpClient.requestHtml(context,
                url, null, 10000L);
        if (response == null) {
            byte[] cachedBytes = readCachedBytes(url);
            if (cachedBytes != null) {
                fromCache = true;
            }
            return cachedBytes;
        }
        try {
            Map<String, List<String>> headers = response.getHeaders();
            int status = response.getStatusCode();

            // If the cached file is gone, a 304 still yields null because there is nothing to
            // reuse.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                byte[] cachedBytes = readCachedBytes(url);
                if (cachedBytes != null) {
                    fromCache = true;
                    // 只更新响应头和时间戳
                    fileCache.saveHeaders(url, headers);
                    this.loadRecord.getHtmlAsset().setUpdateTime(System.currentTimeMillis());
                }
                return cachedBytes;
            } else if (status >= 200 && status < 300) {

                byte[] body = null;
                try {
                    body = response.readBody();
                } catch (IOException e) {
                    e.printStackTrace();

                }
                if (body != null) {
                    fileCache.saveHeaders(url, headers);
                    String path = fileCache.saveResource(url, body);
                    OfflineConfig.OfflineAsset offlineAsset = new OfflineConfig.OfflineAsset();
                    offlineAsset.setUrl(url);
                    offlineAsset.setPath(path);
                    offlineAsset.setCreateTime(System.currentTimeMillis());
                    offlineAsset.setUpdateTime(System.currentTimeMillis());
                    loadRecord.updateAsset(offlineAsset);
                    return body;
                }
            }
        } finally {
            response.close();
        }
        return null;
    }

    /**
     * Maps each URL to an Observable that emits one {url, localPath} pair from getOfflinePath on
     * ExecutorProvider's scheduler, so through flatMap the downloads run off the main thread and
     * may overlap; localPath is null when the resource couldn't be stored or found.
     */
    private  Function<String, ObservableSource<String[]>> resourceDownloader() {
        return  new  Function<String, ObservableSource<String[]>>() {
            @Override
            public ObservableSource<String[]> apply(final String url) {
                return Observable.create(new ObservableOnSubscribe<String[]>() {
					@Override
					public void subscribe(ObservableEmitter<String[]> emitter) {
						String offlinePath = getOfflinePath(url);
						emitter.onNext(new String[]{url, offlinePath});
						emitter.onComplete();
					}
				}).subscribeOn(ExecutorProvider.getScheduler());
            }
        };
    }

    /**
     * Returns the absolute path of a local copy of url, or null. When the HTML came from cache,
     * any cached file is taken first. Next comes a cached file that hasn't expired, then a request
     * with an 8-second timeout. With no response any cached file is used, a 304 reuses the cached
     * file and refreshes its headers, and a 2xx body is saved with its headers and its stored path
     * returned. Other statuses, a 304 with no cached file, or an unreadable body give null.
     */
    private String getOfflinePath(final String url) {

        if (fromCache) {
            // 如果是从「本地缓存」加载的Html文件，优先读取缓存文件
            File file = fileCache.findResourceCache(url);
            String absolutePath = file != null ? file.getAbsolutePath() : null;
            if (absolutePath != null) {
                return absolutePath;
            }
        }
        if (!fileCache.isCacheExpired(url)) {
            File file = fileCache.findResourceCache(url);
            String absolutePath = file != null ? file.getAbsolutePath() : null;
            if (absolutePath != null) {
                return absolutePath;
            }
        }
        HttpResponse response = httpClient.requestResource(context,
                url, null, 8000L);
        if (response == null) {
            File file = fileCache.findResourceCache(url);
            String path = file != null ? file.getAbsolutePath() : null;
            if(file==null){
                Log.e(LOG_TAG,"offlineResource error: response error, cache not found.");
            }
            return path;
        }
        try {
            Map<String, List<String>> headers = response.getHeaders();
            int status = response.getStatusCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                File file = fileCache.findResourceCache(url);
                String path = file != null ? file.getAbsolutePath() : null;
                if (path != null) {
                    fileCache.saveHeaders(url, headers);
                    return path;
                }else{
                    Log.e(LOG_TAG,"offlineResource error: response 304, cache not found.");
                }
            } else if (status >= 200 && status < 300) {
                byte[] body = null;
                try {
                    body = response.readBody();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (body != null) {
                    fileCache.saveHeaders(url, headers);
                    return fileCache.saveResource(url, body);
                }
            }
        } finally {
            response.close();
        }
        return null;
    }

    /**
     * Reads the downloaded CSS file at cssPath and resolves its background URLs against cssUrl, so
     * relative paths follow the stylesheet's location rather than the page's; a file that can't be
     * read gives an empty set.
     */
    private static  Set<String> parseCssUrls(String cssUrl, String cssPath) {

        Set<String> resources = new HashSet<>();
        String css = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(cssPath);
            css = IoUtils.readString(fis, "utf-8");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (css == null) {
            return resources;
        }
        Pattern pattern = Pattern.compile("background(?:-image)?:[^;}]*?url\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(css);
        while (matcher.find()) {
            String url = matcher.group(1);
            if (url != null && url.length() > 0) {
                url = resolveUrl(cssUrl, url);
                if (url != null) {
                    resources.add(url);
                }
            }
        }
        return resources;
    }

    /**
     * Returns the bytes of the stored file for url, or null if there is no file or reading fails;
     * the asset and its path go into loadRecord before the read, so a failed read still leaves it
     * recorded.
     */
    private byte[] readCachedBytes(String url) {
        byte[] bytes = null;
        File file = fileCache.getResourceFile(url);
        if (file == null) {
            return null;
        }
        OfflineConfig.OfflineAsset offlineAsset = new OfflineConfig.OfflineAsset();
        offlineAsset.setUrl(url);
        offlineAsset.setPath(file.getPath());
        loadRecord.updateAsset(offlineAsset);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            bytes = IoUtils.readBytes(fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return bytes;

    }

    /**
     * Returns an absolute URL, or null for blank references and data: URIs. Quotes are removed,
     * backslashes become spaces and then every space is removed, so "'a\b.png'" becomes "ab.png".
     */
    private static String resolveUrl(String pageUrl, String url) {
        // 去掉引号、反斜杠和空格
        url = url.replaceAll("[\"']", "").replace('\\', ' ').replaceAll(" ", "");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.startsWith("data:")) {
            return null;
        }
        return absoluteUrl(pageUrl, url);
    }

    private static String absoluteUrl(String pageUrl, String fileUrl) {
        String base;
        if (fileUrl.startsWith("//")) {
            base = Uri.parse(pageUrl).getScheme() + ":" + fileUrl;
        } else if (fileUrl.startsWith("/")) {
            base = DomainUtils.getUrlOrigin(pageUrl) + fileUrl;
        } else if (fileUrl.startsWith("http")) {
            base = fileUrl;
        } else {
            int index = pageUrl.lastIndexOf("/");
            if (index > 0 && index <= pageUrl.length()) {
                try {
                    // also takes the path's "./" and "../" out
                    base = new URL(new URL(pageUrl), fileUrl).toString();
                } catch (MalformedURLException e) {
                    base = pageUrl.substring(0, index + 1) + fileUrl;
                }
            } else {
                base = fileUrl;
            }
        }
        return base;
    }

    /**
     * Starts an asynchronous offline load of url, with excludedTags passed to parseResources. The
     * listener is called on the main thread: onSuccess after every step completes and the record
     * is saved, or, after any error, onSuccess if CacheDirs already finds an HTML file for the URL
     * and onFailure if it doesn't.
     */
    public void load(String url, final String[] excludedTags) {

        pageUrl = url;
        // Captured here because the error callback looks for an already cached HTML file in this
        // directory.
        final String cacheDir = CacheDirs.getCacheDir(context);
        final long startTime = System.currentTimeMillis();

        // Reset before subscribing, since fetchHtml writes into loadRecord and sets fromCache on
        // the worker thread.
        loadRecord = new OfflineConfig();
        fromCache = false;
        loadRecord.setPageUrl(DomainUtils.stripQuery(pageUrl));
        Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> emitter) {
                // Null HTML becomes an IOException and sends the chain to the error callback;
                // RxJava ignores the onComplete that follows an onError.
                byte[] htmlBytes = fetchHtml(url);
                if (htmlBytes != null) {
                    emitter.onNext(htmlBytes);
                } else {
                    emitter.onError(new IOException("html null"));

                }
                emitter.onComplete();
            }
        }).subscribeOn(ExecutorProvider.getScheduler())
                .flatMap(
                        new Function<byte[], ObservableSource<String>>() {
                            @Override
                            public ObservableSource<String> apply(byte[] page) {
                                // 从H5静态页中解析出来的静态资源列表
                                Set<String> resources = parseResources(url, page, excludedTags);
                                // Each URL is emitted on its own, so later steps handle the
                                // resources one at a time.
                                return Observable.fromArray(resources.toArray(new String[0]));
                            }
                        })
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(final String s) {
                        return Observable.create(new ObservableOnSubscribe<String>() {
                            @Override
                            public void subscribe(ObservableEmitter<String> emitter) {
                                // Each top-level resource is added to loadRecord without a path,
                                // on the main thread; setAssetPath fills the path in after the
                                // download.
                                OfflineConfig.OfflineAsset offlineAsset = new OfflineConfig.OfflineAsset();
                                offlineAsset.setUrl(s);

                                loadRecord.addAsset(offlineAsset);
                                emitter.onNext(s);
                                emitter.onComplete();
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .flatMap(resourceDownloader())
                .flatMap(new Function<String[], ObservableSource<String[]>>() {
                    @Override
                    public ObservableSource<String[]> apply(String[] pair) {
                        String resourceUrl = pair[0];
                        String path = pair[1];
                        // CSS 文件中引用的资源也需要下载
                        if (path != null && resourceUrl.endsWith(".css")) {
                            // Only URLs that end exactly in ".css" are scanned, so a stylesheet
                            // URL with a query string is not.
                            Set<String> resources = parseCssUrls(resourceUrl, path);
                            if (resources.size() > 0) {
                                ObservableSource<String[]> observable = Observable.fromArray(
                                        resources.toArray(new String[0]))
                                        .flatMap(resourceDownloader());
                                // The CSS pair is emitted first, then its background images'
                                // pairs; those nested URLs skip addAsset and reach loadRecord only
                                // through setAssetPath.
                                return Observable.<String[]>just(pair).concatWith(observable);
                            }
                        }
                        return Observable.<String[]>just(pair);
                    }
                })
                .flatMap(new Function<String[], ObservableSource<String[]>>() {
                    @Override
                    public ObservableSource<String[]> apply(final String[] urlToPath) {
                        return Observable.create(new ObservableOnSubscribe<String[]>() {
                            @Override
                            public void subscribe(ObservableEmitter<String[]> emitter) {
                                String url = urlToPath[0];
                                String path = urlToPath[1];
                                // A null path means the resource couldn't be fetched or found; it
                                // stays in loadRecord without a path and the chain goes on.
                                if (path != null) {
                                    loadRecord.setAssetPath(url, path, System.currentTimeMillis());
                                }
                                emitter.onNext(urlToPath);
                                emitter.onComplete();
                            }
                        }).subscribeOn(AndroidSchedulers.mainThread());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<String[]>() {
                            @Override
                            public void accept(String[] pair) {
                                if (pair.length != 2) {
                                    return;
                                }
                                String url = pair[0];
                                String path = pair[1];
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                // Any error in the chain ends here, including missing HTML; the
                                // record is not saved on this path, and the load still counts as a
                                // success if an HTML file for url already exists under cacheDir.
                                String htmlPathDir = CacheDirs.findHtmlPath(cacheDir, url, true);
                                boolean htmlSuccess = htmlPathDir != null;
                                if (htmlSuccess) {
                                    if (listener != null) {
                                        listener.onSuccess(url, null);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailure(url);
                                    }
                                }
                            }
                        },
                        new Action() {
                            @Override
                            public void run() {
                                // Runs only after every resource step has finished without error;
                                // both success paths pass null as the localized URL.
                                store.saveConfig(loadRecord);
                                if (listener != null) {
                                    listener.onSuccess(url, null);
                                }
                            }
                        }
                );
    }

    public interface Listener {
        void onSuccess(String url, String localizedUrl);
        void onFailure(String url);
    }

}
