/*
 * Creates a new ImageLoader for the given context on every call.
 */
package com.fenreria.sdk;

import android.content.Context;

public class ImageLoaderFactory {

    public static ImageLoader create(Context context) {
        return new ImageLoader(context);
    }
}
