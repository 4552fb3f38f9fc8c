/*
 * Declares drawing a bitmap onto a canvas with a paint, and receiving bounds.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface RenderCallback {

  void draw(Canvas canvas, Paint paint, Bitmap bitmap);

  void setBounds(Rect boundsRect);
}
