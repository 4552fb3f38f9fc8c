package com.fenreria.sdk;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

public class BrowserServiceConnection extends CustomTabsServiceConnection {
    public BrowserServiceConnection(ServiceListener listener) { }
    @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) { throw new UnsupportedOperationException("issue 6"); }
    @Override public void onServiceDisconnected(ComponentName name) { throw new UnsupportedOperationException("issue 6"); }
}
