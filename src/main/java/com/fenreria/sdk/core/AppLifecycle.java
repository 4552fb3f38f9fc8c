/*
 * Registers itself with the Application when built and counts started activities; listeners hear
 * onForeground when the count goes from zero to one and onBackground when it drops back to zero.
 * The other lifecycle callbacks do nothing.
 */
package com.fenreria.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells when the host app comes to the foreground (its first activity started) and goes to the background
 * (its last activity stopped).
 */
public class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    private final List<AppLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Moving from one activity to the next normally starts the new one before the old one stops,
     * so the count stays above zero and no background event fires.
     */
    private int startedCount = 0;

    AppLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(AppLifecycleListener listener) {
        listeners.add(listener);
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the count before it rises: 0 to 1 is the foreground event, 1
        // to 2 is not.
        if (startedCount++ == 0) {
            for (AppLifecycleListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            for (AppLifecycleListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
