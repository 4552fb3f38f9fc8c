package com.fenreria.sdk;

import android.content.Context;

import java.io.File;

/**
 * The offline pages' parts, one set for the app: the pages' records, the cached files, the HTTP client and the
 * web view's cache.
 */
public class ConfigApi {

    private static ConfigApi instance;

    private final Context context;
    private final OfflineConfigManager configManager;
    private final OfflineStore fileCache;
    private final OfflineHttpClient httpClient;
    private final WebResourceCache resourceCache;

    private ConfigApi(Context context) {
        this.context = context;
        configManager = new OfflineConfigManager(context);
        fileCache = new OfflineStore(context, configManager);
        httpClient = new OfflineHttpClient(fileCache);
        resourceCache = new WebResourceCache(context, configManager, httpClient, fileCache);
    }

    public static synchronized ConfigApi getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigApi(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return whether the url is a page that is usable offline or a cached resource
     */
    public boolean isInterceptable(String url) {
        return isUsable(configManager.getConfig(url)) || fileCache.getResourceFile(url) != null;
    }

    /**
     * Caches the page and its resources for offline use.
     */
    public void fetchConfig(String url, OfflineHtmlLoader.Listener listener) {
        new OfflineHtmlLoader.Builder(context, configManager, httpClient, fileCache)
                .setListener(listener)
                .build()
                .load(url, null);
    }

    /**
     * @return whether the page's cached copy has expired
     */
    public boolean needsUpdate(OfflineConfig config) {
        return fileCache.isCacheExpired(config.getUrl());
    }

    /**
     * @return whether the page's html is cached
     */
    public static boolean isUsable(OfflineConfig config) {
        return config != null && config.getHtmlAsset() != null && config.getHtmlAsset().getPath() != null
                && new File(config.getHtmlAsset().getPath()).isFile();
    }

    public OfflineConfigManager getConfigManager() {
        return configManager;
    }

    OfflineStore getFileCache() {
        return fileCache;
    }

    WebResourceCache getResourceCache() {
        return resourceCache;
    }

    void trimCache() {
        fileCache.trimCache();
    }
}
