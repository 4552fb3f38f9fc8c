package com.fenreria.sdk;

/**
 * Represent an operation that can be cancelled.
 */
public interface Cancellable {
    void cancel();
}
