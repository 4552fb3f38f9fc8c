/*
 * Wraps a decoder over one animated image opened from a file path at construction, and exposes
 * frame drawing, seeking and frame metadata. The frame and metadata methods are synchronized on
 * the instance, so calls from several threads run one at a time. release drops the decoder
 * reference, isReleased reports that, and finalize calls release as a last step.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class AnimatedImage {
    private ImageDecoder decoder = new ImageDecoder();

    /**
     * A missing file becomes StoreException code 1, and a decoder status of
     * GifDecoder.STATUS_OPEN_ERROR becomes code 2.
     */
    AnimatedImage(String path) throws StoreException {
        File file = new File(path);
        try {
            if (decoder.read(new FileInputStream(file), (int) file.length()) == GifDecoder.STATUS_OPEN_ERROR) {
                throw new StoreException(2, "open error");
            }
        } catch (FileNotFoundException e) {
            throw new StoreException(1, e.getMessage());
        }
    }

    /**
     * Draws the current frame and then advances, so the delay returned is the one for the frame
     * the next call will draw.
     */
    synchronized long decodeFrame(Bitmap bitmap) {
        decoder.drawFrame(bitmap);
        decoder.nextFrame();
        return decoder.getDelay(decoder.getCurrentFrame());
    }

    synchronized long getDuration() {
        return 0;
    }

    /**
     * Setting the field to null makes a repeated call, such as the one from finalize after an
     * explicit release, do nothing.
     */
    synchronized void release() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    synchronized boolean advance() {
        decoder.advance();
        return true;
    }

    synchronized int getLoopCount() {
        return decoder.getLoopCount();
    }

    synchronized int getFrameIndex() {
        return decoder.getFrameIndex();
    }

    synchronized int getCurrentFrame() {
        return decoder.getCurrentFrame();
    }

    synchronized int getFrameCount() {
        return decoder.getFrameCount();
    }

    synchronized int getFrameDelay() {
        return decoder.getFrameDelay();
    }

    synchronized int getRowBytes() {
        return decoder.getRowBytes();
    }

    /**
     * Seeking first makes drawFrame render the requested frame instead of the current one.
     */
    synchronized void putFrame(int frame, Bitmap bitmap) {
        decoder.seekToFrame(frame);
        decoder.drawFrame(bitmap);
    }

    synchronized boolean isAnimated() {
        return decoder.isAnimated();
    }

    synchronized boolean isReleased() {
        return decoder == null;
    }

    synchronized void reset() {

    }

    synchronized int getWidth() {
        return decoder.getWidth();
    }

    synchronized int getHeight() {
        return decoder.getHeight();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }
}
