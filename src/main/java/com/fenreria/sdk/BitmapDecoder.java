package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class BitmapDecoder {

    public static Bitmap decode(Context context, Uri uri, int width, int height) {
        throw new UnsupportedOperationException("issue 5");
    }
}
