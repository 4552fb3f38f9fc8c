package com.fenreria.sdk;

import android.content.Context;
import android.widget.ImageView;

public class AdLoader<T> {

    private final Context context;
    private final Class<T> type;
    private ImageLoadListener<T> listener;
    private String url;
    private int width;
    private int height;

    public AdLoader(Context context, Class<T> type) {
        this.context = context;
        this.type = type;
    }


    /**
     * Load Ad into a target
     *
     * @return Ad
     */
    public Ad build() {
        // Each call builds a new request from the loader's current settings, so one loader can
        // start several loads; later setter calls don't reach requests already started. Settings
        // never set are passed as null or 0.
        ImageRequest<T> loader = new ImageRequest<>(context, url, width, height, type);
        loader.setListener(listener);
        return loader.start();
    }

    /**
     * Load an image into a imageView
     *
     * @param imageView imageView
     * @return Ad
     */
    public Ad loadInto(ImageView imageView) {
        ImageRequest<T> loader = new ImageRequest<>(context, url, width, height, type);
        // Only this path gives the request a target view; build() starts the same request without
        // one.
        loader.setImageView(imageView);
        loader.setListener(listener);
        return loader.start();
    }

    /**
     * Set the width of the target
     *
     * @param width Width
     * @return AdLoader
     */
    public AdLoader<T> setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * Set the listener of loading
     *
     * @param listener listener
     * @return AdLoader
     */
    public AdLoader<T> setListener(ImageLoadListener<T> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Set the url of the image to load
     *
     * @param url url
     * @return AdLoader
     */
    public AdLoader<T> setAdId(String url) {
        // The value is passed to the request as its url.
        this.url = url;
        return this;
    }

    /**
     * Set the height of target
     *
     * @param height height
     * @return AdLoader
     */
    public AdLoader<T> setHeight(int height) {
        this.height = height;
        return this;
    }
}
