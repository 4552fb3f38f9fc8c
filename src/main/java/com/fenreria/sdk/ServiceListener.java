/*
 * Hears when a custom tabs service connects, with its client, or disconnects.
 */
package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsClient;

public interface ServiceListener {

    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
