/*
 * Builds AdLoader instances typed as Bitmap or Drawable, each carrying the stored width and height
 * limits; load puts the URL into setAdId on a Drawable loader.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ImageLoader {

    private Context context;
    private int maxWidth;
    private int maxHeight;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public AdLoader<Bitmap> asBitmap() {
        return new AdLoader<>(context, Bitmap.class).setWidth(maxWidth).setHeight(maxHeight);
    }

    public AdLoader<Drawable> load(String url) {
        return asDrawable().setAdId(url);
    }

    public AdLoader<Drawable> asDrawable() {
        return new AdLoader<>(context, Drawable.class).setWidth(maxWidth).setHeight(maxHeight);
    }
}
