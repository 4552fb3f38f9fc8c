package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;

/**
 * An animated GIF: shows its first frame, and once started the frames that {@link AnimatedImage} decodes, each for
 * its own delay, as many times over as the file says (for ever when it says 0), through the drawable's callback.
 */
public class GifDrawable extends Drawable implements Runnable {

    private final AnimatedImage image;
    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private long frameDelay;
    private int loops;
    private boolean running;

    /**
     * Decodes the first frame at once, so draw() has a picture before start().
     */
    public GifDrawable(File file) throws StoreException {
        image = new AnimatedImage(file.getAbsolutePath());
        // One bitmap is reused for every frame: each decodeFrame call fills it and returns that
        // frame's delay.
        frame = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        frameDelay = image.decodeFrame(frame);
    }

    public void start() {
        if (!running) {
            running = true;
            if (loops > 0) {
                // its loops are over: play them again from the first frame
                loops = 0;
                frameDelay = image.decodeFrame(frame);
                invalidateSelf();
            }
            // Scheduling goes through the drawable's callback, so start() must follow setting the
            // drawable on a view, as ImageRequest.deliver does.
            scheduleSelf(this, SystemClock.uptimeMillis() + frameDelay);
        }
    }

    public int getFrameCount() {
        return image.getFrameCount();
    }

    /**
     * Shows the next frame when the current one's delay is over; after the file's last loop the last frame stays.
     */
    @Override
    public void run() {
        // loops counts finished passes and is bumped only at the last frame. With a loop count of
        // 2 it stops the second time it reaches the last frame. A count of 0 is never matched, so
        // it repeats for ever.
        if (image.getCurrentFrame() == image.getFrameCount() - 1 && ++loops == image.getLoopCount()) {
            running = false;
            return;
        }
        frameDelay = image.decodeFrame(frame);
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + frameDelay);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return image.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return image.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Frames may hold transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
