package com.fenreria.sdk;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * The GIF decoding behind {@link AnimatedImage}, handed on to Glide's {@link StandardGifDecoder}. The decoder's
 * frame index is the next frame to draw; the current frame is the one last drawn.
 */
class ImageDecoder implements GifDecoder.BitmapProvider {
    private final StandardGifDecoder gif = new StandardGifDecoder(this);
    private int currentFrame = -1;

    /**
     * Reads the whole GIF and closes the stream.
     *
     * @return a {@link GifDecoder} status: 0 ok, 1 format error, 2 open error, 3 partial decode
     */
    int read(InputStream in, int length) {
        int status = gif.read(in, length);
        if (gif.getFrameCount() > 0) {
            gif.advance();
        }
        return status;
    }

    /**
     * Draws the frame at the frame index into the bitmap, which is getWidth() x getHeight().
     */
    void drawFrame(Bitmap bitmap) {
        Bitmap frame = gif.getNextFrame();
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        bitmap.setPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        release(frame);
        currentFrame = gif.getCurrentFrameIndex();
    }

    void nextFrame() {
        gif.advance();
    }

    void advance() {
        gif.advance();
    }

    /**
     * @return the frame's delay in ms, -1 for no such frame
     */
    int getDelay(int frame) {
        return gif.getDelay(frame);
    }

    int getCurrentFrame() {
        return currentFrame;
    }

    int getFrameCount() {
        return gif.getFrameCount();
    }

    int getFrameDelay() {
        return gif.getNextDelay();
    }

    int getFrameIndex() {
        return gif.getCurrentFrameIndex();
    }

    /**
     * @return how many times the file says to play the frames, 0 for ever
     */
    int getLoopCount() {
        return gif.getTotalIterationCount();
    }

    int getRowBytes() {
        return gif.getWidth() * 4;
    }

    int getWidth() {
        return gif.getWidth();
    }

    int getHeight() {
        return gif.getHeight();
    }

    boolean isAnimated() {
        return gif.getFrameCount() > 1;
    }

    /**
     * Moves the frame index to the frame, decoding the frames on the way (each frame is drawn over the last).
     */
    void seekToFrame(int frame) {
        if (frame < gif.getCurrentFrameIndex()) {
            gif.resetFrameIndex();
            gif.advance();
        }
        while (gif.getCurrentFrameIndex() < Math.min(frame, gif.getFrameCount() - 1)) {
            release(gif.getNextFrame());
            gif.advance();
        }
    }

    void release() {
        gif.clear();
    }

    @Override
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public void release(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    public byte[] obtainByteArray(int size) {
        return new byte[size];
    }

    @Override
    public void release(byte[] bytes) {
    }

    @Override
    public int[] obtainIntArray(int size) {
        return new int[size];
    }

    @Override
    public void release(int[] array) {
    }
}
