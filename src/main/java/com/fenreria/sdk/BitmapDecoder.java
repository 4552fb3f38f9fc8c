/*
 * Decodes an image from a content uri, shrunk to fit a box. A bounds-only pass reads the image's
 * size, a second pass decodes with a power-of-two sample size, and a final exact scale lands on
 * the target size.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * Decodes an image, scaled down to fit in width x height (keeping its shape); 0 is no limit.
     *
     * @return the bitmap, or null when it can't be read or decoded
     */
    public static Bitmap decode(Context context, Uri uri, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass returns no bitmap and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        read(context, uri, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        // An unreadable or non-image source leaves the sizes at zero or below, which returns null.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        float scale = Math.min(width > 0 ? (float) width / imageWidth : 1, height > 0 ? (float) height / imageHeight : 1);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the halved image still covers the target. For a 300x150
        // image into 100x100, scale is 1/3: 2/3 <= 1 gives 2, 4/3 > 1 stops there, so the decoded
        // 150x75 is then scaled to 100x50.
        while (scale * options.inSampleSize * 2 <= 1) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = read(context, uri, options);
        // A scale of 1 or more means no shrinking is needed, so the image is returned at its own
        // size and never enlarged.
        if (bitmap == null || scale >= 1) {
            return bitmap;
        }
        // Math.max(1, ...) keeps a very thin image's short side from rounding to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(imageWidth * scale)),
                Math.max(1, Math.round(imageHeight * scale)), true);
    }

    /**
     * A uri that cannot be opened is caught as an IOException, and data that cannot be decoded
     * makes decodeStream return null.
     */
    private static Bitmap read(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
