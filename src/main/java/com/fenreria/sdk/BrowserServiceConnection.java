/*
 * Forwards a browser's custom tabs connect and disconnect events to a ServiceListener. The
 * listener is held only weakly, so the connection does not keep it alive.
 */
package com.fenreria.sdk;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * The connection to a browser's custom tabs service: tells the listener when it connects and disconnects.
 */
public class BrowserServiceConnection extends CustomTabsServiceConnection {
    private final WeakReference<ServiceListener> listenerRef;

    public BrowserServiceConnection(ServiceListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // Null once the listener has been garbage-collected; the event is then dropped.
        ServiceListener listener = listenerRef.get();
        if (listener != null) {
            listener.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceListener listener = listenerRef.get();
        if (listener != null) {
            listener.onServiceDisconnected();
        }
    }
}
