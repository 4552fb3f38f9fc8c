/*
 * Holds the SDK's one shared state and runs its start: start records the app's key and secret,
 * fills AppInfo with device and app facts, then initialize sends one init request at a time to the
 * ad server. Success marks the SDK initialized, stores the server's uid, logs and uploads stats
 * and runs each waiting init callback once; failure clears the pending request so a later
 * initialize call can try again. Methods that change the request, the flag and sdkInfo hold the
 * instance's lock.
 */
package com.fenreria.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.fenreria.sdk.AdLoadCallback;
import com.fenreria.sdk.Cancellable;
import com.fenreria.sdk.ConfigApi;
import com.fenreria.sdk.ConfigUpdater;
import com.fenreria.sdk.InitRequest;
import com.fenreria.sdk.PreferenceStore;
import com.fenreria.sdk.SdkInfo;
import com.fenreria.sdk.SdkInitClient;
import com.fenreria.sdk.StatsEvent;
import com.fenreria.sdk.StatsManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's start and its state. The host app calls {@link #init(Application, String, String)} once, from its
 * Application's onCreate; the SDK is initialized when the ad server has accepted the app.
 */
public class AdSdkManager {

    private static final String TAG = "AdSdkManager";
    private static final AdSdkManager instance = new AdSdkManager();

    /**
     * Callbacks waiting for the init to succeed; a copy-on-write list lets onInitialized remove
     * each one while iterating a snapshot.
     */
    private final List<TimeoutCallback> initCallbacks = new CopyOnWriteArrayList<>();
    private Application application;
    private String appKey;
    private String appSecret;
    private AppLifecycle appLifecycle;
    private SdkInfo sdkInfo;
    /**
     * Volatile so isInitialized can read it without taking the lock.
     */
    private volatile boolean initialized = false;
    private Cancellable initRequest;
    private ConfigUpdater configUpdater;

    public static AdSdkManager getInstance() {
        return instance;
    }

    /**
     * The host app's start of the SDK.
     *
     * @param appKey    the app's key at the ad server
     * @param appSecret the app's secret, which signs the SDK's requests
     */
    public static void init(Application application, String appKey, String appSecret) {
        instance.start(application, appKey, appSecret);
    }

    private synchronized void start(Application application, String appKey, String appSecret) {
        // A restart cancels any pending init request and forgets it, so the initialize call below
        // sends a new one with the new key and secret.
        if (initRequest != null) {
            initRequest.cancel();
            initRequest = null;
        }
        if (this.application != application) {
            // one lifecycle and one stats listener for the app, however often it starts the SDK
            appLifecycle = new AppLifecycle(application);
            SdkStatsConfig statsConfig = new SdkStatsConfig();
            StatsManager.init(application, statsConfig);
            appLifecycle.addListener(statsConfig);
        }
        this.application = application;
        this.appKey = appKey;
        this.appSecret = appSecret;
        // The SDK counts as uninitialized until the new request succeeds, even if an earlier start
        // had succeeded.
        initialized = false;
        sdkInfo = null;
        // The config updater is made only on the first start and kept across restarts.
        if (configUpdater == null) {
            configUpdater = new ConfigUpdater(application, ConfigApi.getInstance(application),
                    ConfigApi.getInstance(application).getConfigManager());
        }

        AppInfo.osVersion = Build.VERSION.RELEASE;
        AppInfo.client = application.getPackageName();
        // A failed package info lookup leaves appVersion as it was.
        try {
            AppInfo.appVersion = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        AppInfo.advertiserId = DeviceIdProvider.getDeviceId(application);
        AppInfo.countryCode = Locale.getDefault().getCountry();

        initialize();
    }

    /**
     * Asks the ad server to accept the app, unless that is done or under way.
     */
    public synchronized void initialize() {
        // Returns when the app is already accepted, a request is pending, or start has not yet
        // run.
        if (initialized || initRequest != null || application == null) {
            return;
        }
        initRequest = SdkInitClient.initSdk(appKey, appSecret, DeviceIdProvider.getDeviceId(application),
                new AdLoadCallback<SdkInfo>() {
                    @Override
                    public void onSuccess(SdkInfo info) {
                        onInitialized(info);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, String action) {
                        synchronized (AdSdkManager.this) {
                            initRequest = null;
                        }
                        AdLogger.log(TAG, "init failed: " + errorCode + ", " + errorMsg);
                        StatsManager.logEvents(new StatsEvent[]{new InitRequest(false, errorCode, errorMsg, null)});
                    }
                });
    }

    private void onInitialized(SdkInfo info) {
        // Only the state change holds the lock; the stats and callbacks below run outside it.
        synchronized (this) {
            initRequest = null;
            sdkInfo = info;
            initialized = true;
        }
        AppInfo.publisherFlag = info.getPublisherFlag();
        // The uid is saved under the key DeviceIdProvider.getUid reads, so later calls prefer it
        // over the device id.
        if (info.getUid() != null) {
            PreferenceStore.save(application, DeviceIdProvider.KEY_UID, info.getUid());
        }
        AdLogger.log(TAG, "initialized, publisher: " + info.getPublisherName());
        StatsManager.logEvents(new StatsEvent[]{new InitRequest(true, 0, null, null)});
        StatsManager.flushEvents();
        StatsManager.uploadStoredEvents();
        // Each callback is removed before it runs, so it fires once even if onInitialized runs
        // again after a restart.
        for (TimeoutCallback callback : initCallbacks) {
            initCallbacks.remove(callback);
            callback.onComplete();
        }
    }

    public static boolean isInitialized() {
        return instance.initialized;
    }

    public Context getContext() {
        return application;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public SdkInfo getSdkInfo() {
        return sdkInfo;
    }

    public AppLifecycle getAppLifecycle() {
        return appLifecycle;
    }

    /**
     * Adding the same callback twice keeps one entry; a callback added after init has succeeded
     * waits for the next success.
     */
    public void addInitCallback(TimeoutCallback callback) {
        if (!initCallbacks.contains(callback)) {
            initCallbacks.add(callback);
        }
    }

    public void removeInitCallback(TimeoutCallback callback) {
        initCallbacks.remove(callback);
    }
}
