/*
 * Opens URLs in a Custom Tab of a resolved browser package and can prefetch them ahead of time. A
 * lazily created singleton binds to that browser's Custom Tabs service. Once onServiceConnected
 * delivers the client, it is warmed up, and a single session is created on demand and registered
 * with SessionRegistry. prefetchUrl hints a URL through that session only after the client is
 * connected and warmed, and otherwise starts binding again. launchUrl builds the intent from
 * whatever session exists.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.List;

public class CustomTabsLauncher implements ServiceListener {

    /**
     * Extra bundles handed to mayLaunchUrl; null unless set from within the package.
     */
    List<Bundle> prefetchExtras = null;

    private static final String TAG = "";

    private static CustomTabsLauncher instance = null;
    /**
     * Set only by prefetchUrl right before prefetchPendingUrl reads it.
     */
    private Uri pendingUri;
    private CustomTabsClient client;
    private CustomTabsServiceConnection serviceConnection;
    private String browserPackage;
    private CustomTabsSession session;

    /**
     * Result of warmup on the latest connection; prefetching waits until it is true.
     */
    private boolean warmedUp = false;

    private CustomTabsLauncher(Context context) {
        initBrowser(context);
    }

    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new CustomTabsLauncher(context);
    }

    public static CustomTabsLauncher getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    private void prefetchPendingUrl() {
        CustomTabsSession session = getOrCreateSession();
        if (client != null && session != null) {
            session.mayLaunchUrl(pendingUri, null, prefetchExtras);
        }
    }

    private void initBrowser(Context context) {
        browserPackage = BrowserPackageResolver.resolve(context);
        bindToBrowser(context);
    }

    /**
     * Returns null and forgets the session while there is no client; otherwise it creates one
     * session the first time and reuses it on later calls.
     */
    private CustomTabsSession getOrCreateSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(new NavigationCallback());
            SessionRegistry.register(session);
        }
        return session;
    }

    /*
     * Binds to the Custom Tabs service of the resolved browser package.
     */
    private void bindToBrowser(Context context) {
        if (client != null) {
            // Already connected to the browser.
            return;
        }

        if (TextUtils.isEmpty(browserPackage)) {
            return;
        }

        if (serviceConnection != null) {
            // A bind still pending, or a lost connection: release it before binding again
            context.getApplicationContext().unbindService(serviceConnection);
        }
        serviceConnection = new BrowserServiceConnection(this);
        if (!CustomTabsClient.bindCustomTabsService(
                context.getApplicationContext(), browserPackage, serviceConnection)) {
            // A false return means nothing was bound, so the connection is forgotten to keep the
            // next call from unbinding it; unbindService throws for a connection that is not
            // registered.
            serviceConnection = null;
        }
    }

    public void prefetchUrl(Context context, String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        // The URL is only prefetched on a warmed connection. On the other branch this call's URL
        // is not kept, and only the binding is started.
        if (client != null && warmedUp) {
            pendingUri = Uri.parse(urlString.trim());
            prefetchPendingUrl();
        } else {
            // init client and warm up
            initBrowser(context);
        }
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        this.client = client;
        if (this.client != null) {
            // warmup(0) returns false when the browser does not accept it, which keeps prefetchUrl
            // on its rebinding branch.
            warmedUp = this.client.warmup(0);
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Only the client is cleared; the stale session is dropped by the next getOrCreateSession
        // call.
        client = null;
    }

    private static class NavigationCallback extends CustomTabsCallback {

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
        }
    }

    public void launchUrl(Context context, String urlString) {
        try {
            CustomTabsIntent.Builder intentBuilder =
                    new CustomTabsIntent.Builder(getOrCreateSession());
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            customTabsIntent.launchUrl(context, Uri.parse(urlString.trim()));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Sorry, we couldn't find any browser app", Toast.LENGTH_SHORT).show();
        }
    }

}
