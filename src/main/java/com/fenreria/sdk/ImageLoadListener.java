package com.fenreria.sdk;

/**
 * Hears how an image load through {@link AdLoader} ended.
 */
public interface ImageLoadListener<T> {

    void onLoaded(T object);

    void onFailed();
}
