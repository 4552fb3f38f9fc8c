package com.fenreria.sdk.core;

/**
 * Run once when the SDK's initialization has completed.
 */
public interface TimeoutCallback {

    void onComplete();
}
