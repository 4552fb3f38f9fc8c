package com.fenreria.sdk;

import android.content.Context;
import android.widget.ImageView;

public class AdLoader<T> {

    private final Context context;
    private final Class<T> adClass;
    private ImageLoadListener<T> listener;
    private String adId;
    private int width;
    private int height;

    public AdLoader(Context context, Class<T> adClass) {
        this.context = context;
        this.adClass = adClass;
    }


    /**
     * Load Ad into a target
     *
     * @return Ad
     */
    public Ad build() {
        ImageLoader2 loader = new ImageLoader2(context, adId, width, height, adClass);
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
        ImageLoader2 loader = new ImageLoader2(context, adId, width, height, adClass);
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
     * Set the ad id to load
     *
     * @param adId id
     * @return AdLoader
     */
    public AdLoader<T> setAdId(String adId) {
        this.adId = adId;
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
