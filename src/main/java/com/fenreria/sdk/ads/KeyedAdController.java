/*
 * Keeps one shared controller per key in a static map, and each one forwards every call to a
 * rewarded-video controller built with that key. getInstance creates entries lazily, and destroy
 * drops the entry, so a later lookup builds a fresh controller.
 */
package com.fenreria.sdk.ads;

import java.util.HashMap;
import java.util.Map;

public class KeyedAdController implements AdController {

    private static final Map<String, KeyedAdController> instances = new HashMap<>();
    private final String key;
    private final AdController delegate;

    private KeyedAdController(String key) {
        this.key = key;
        this.delegate = new RewardedVideoController(key);
    }

    public static KeyedAdController getInstance(String key) {
        // Locking the map makes the check-then-put atomic, so concurrent callers with one key
        // share an instance.
        synchronized (instances) {
            KeyedAdController instance = instances.get(key);
            if (instance != null) {
                return instance;
            }
            instance = new KeyedAdController(key);
            instances.put(key, instance);
            return instance;
        }
    }

    @Override
    public void setListener(AdEventListener listener) {
        delegate.setListener(listener);
    }

    @Override
    public void load(String placementId) {
        delegate.load(placementId);
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public void destroy() {
        // The entry is removed under the same lock before the delegate is torn down.
        synchronized (instances) {
            instances.remove(key);
        }
        delegate.destroy();
    }

    @Override
    public void pause() {
        delegate.pause();
    }
}
