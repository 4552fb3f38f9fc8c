/*
 * Refreshes cached offline page configs in the background. An activity-lifecycle counter detects
 * when the app's last started activity stops and, at most once per two hours, calls updateAll.
 * updateAll orders the store's pages by their main file's modification time. It drops pages that
 * cannot be updated, were updated within the last hour, or that the API says need no update, and
 * keeps the first ten. updatePagesFrom then fetches them one at a time, each callback starting the
 * next, and after the last one it trims the API cache and clears the updating flag that blocks
 * overlapping runs.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConfigUpdater {
    private static final String TAG = "";

    /**
     * True from the start of updateAll until updatePagesFrom runs out of pages; while it is set,
     * further updateAll calls return at once.
     */
    private boolean updating = false;
    private long updateStartTime = 0;
    private OfflineConfigManager pageStore;
    private ConfigApi configApi;

    private Context appContext;

    /**
     * Time in ms of the last background trigger or first run; 0 means none yet.
     */
    private long lastUpdateTime = 0;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {

                // Started minus stopped activities across the app; it reaches zero when none is
                // visible.
                private int startedCount = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {}

                @Override
                public void onActivityDestroyed(Activity activity) {}

                @Override
                public void onActivityPaused(Activity activity) {}

                @Override
                public void onActivityResumed(Activity activity) {}

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

                @Override
                public void onActivityStarted(Activity activity) {
                    startedCount++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    startedCount--;
                    if (startedCount <= 0) {
                        // The app goes from foreground to background.
                        if (System.currentTimeMillis() - lastUpdateTime > 2 * 60 * 60 * 1000) {
                            lastUpdateTime = System.currentTimeMillis();
                            updateAll();
                        }
                    }
                }
            };

    /**
     * Lifecycle callbacks are registered only for a non-null application that NetworkPolicy
     * allows; otherwise updates run only when updateAll is called directly.
     */
    public ConfigUpdater(Application context, ConfigApi configApi, OfflineConfigManager pageStore) {
        if (context != null) {
            appContext = context.getApplicationContext();
            if (NetworkPolicy.isAllowed(appContext)) {
                context.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
        this.configApi = configApi;
        this.pageStore = pageStore;
    }

    /**
     * Walks the iterator through nested callbacks instead of a loop, so fetches run strictly one
     * after another, and a failure advances just like a success. An exhausted iterator ends the
     * run.
     */
    private void updatePagesFrom(Iterator<OfflineConfig> iterator) {

        if (!iterator.hasNext()) {
            configApi.trimCache();
            setUpdating(false);
            return;
        }

        final OfflineConfig config = iterator.next();
        configApi.fetchConfig(config.getUrl(), new OfflineHtmlLoader.Listener(){

                    @Override
                    public void onFailure(String url) {
                        updatePagesFrom(iterator);
                    }

                    @Override
                    public void onSuccess(String url, String response) {
                        updatePagesFrom(iterator);
                    }

                }
        );

    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Fresh means the main file was updated less than 1 * 60 * 60 * 1000 = 3,600,000 ms ago: a
     * page updated 30 minutes ago is skipped, one updated 90 minutes ago stays a candidate.
     */
    private static boolean isPageFresh(OfflineConfig page) {
        if (page == null) {
            return false;
        }
        OfflineConfig.OfflineAsset pageFile = page.getMainFile();
        if (pageFile == null) {
            return false;
        }

        long timeSinceUpdated = System.currentTimeMillis() - pageFile.getLastUpdated();
        if (timeSinceUpdated < 1 * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

    public boolean isUpdating() {
        return updating;
    }

    public synchronized void updateAll()
    {
        if (isUpdating()) {
            Log.e(TAG, "already updating.");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            Log.e(TAG, "network not avaliable.");
            return;
        }

        setUpdating(true);
        updateStartTime = System.currentTimeMillis();

        // Starts the two-hour window from this first run if no background trigger has set it yet.
        if (lastUpdateTime == 0) {
            lastUpdateTime = updateStartTime;
        }

        Collection<OfflineConfig> allPages = pageStore.getAllConfigs();
        List<File> cachedFiles = new LinkedList<>();
        Map<String, String> cacheUrls = new HashMap<>();
        // Pages without a main file path take no part in the run; the map ties each path back to
        // its page URL.
        for (OfflineConfig page : allPages) {
            String path = null;
            if (page.getMainFile() != null) {
                path = page.getMainFile().getPath();
            }
            if (path != null) {
                File file = new File(path);
                cachedFiles.add(file);
                cacheUrls.put(path, page.getUrl());
            }
        }
        // The ordering from the CacheDirs comparator decides which ten pages are fetched when more
        // qualify.
        Collections.sort(cachedFiles, new CacheDirs.LastModifiedComparator());

        List<OfflineConfig> needUpdate = new ArrayList<>();
        for (File file : cachedFiles) {
            String htmlUrl = cacheUrls.get(file.getAbsolutePath());
            // Each page is looked up again by URL, so the list follows the sorted file order.
            OfflineConfig page = pageStore.getConfig(htmlUrl);
            if (page != null) {
                needUpdate.add(page);
            }
        }

        // Filtering happens in place through the iterator, and needsUpdate is asked only for
        // updatable pages that are not fresh.
        for (Iterator<OfflineConfig> iterator = needUpdate.iterator(); iterator.hasNext();) {
            OfflineConfig page = iterator.next();
            if (!page.isUpdatable()) {
                iterator.remove();
                continue;
            }

            if (isPageFresh(page)) {
                iterator.remove();
                continue;
            } else if (!configApi.needsUpdate(page)) {
                iterator.remove();
                continue;
            }
        }

        // Caps a run at ten fetches: with 25 candidates, only the first 10 in sorted order are
        // fetched. With none, updatePagesFrom ends the run immediately.
        int fetchSize = Math.min(needUpdate.size(), 10);
        List<OfflineConfig> fetchPageList = needUpdate.subList(0, fetchSize);

        updatePagesFrom(fetchPageList.iterator());
    }
}
