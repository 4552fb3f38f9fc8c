/*
 * Two no-argument callbacks; SdkStatsConfig flushes and uploads stored stats in onBackground.
 */
package com.fenreria.sdk.core;

public interface AppLifecycleListener {

    void onForeground();

    void onBackground();
}
