package com.fenreria.sdk;

import android.graphics.Bitmap;

import java.io.InputStream;

class ImageDecoder {
    int read(InputStream in, int length) { throw new UnsupportedOperationException("issue 5"); }
    void drawFrame(Bitmap bitmap) { }
    void nextFrame() { }
    void advance() { }
    int getDelay(int frame) { return 0; }
    int getCurrentFrame() { return 0; }
    int getFrameCount() { return 0; }
    int getFrameDelay() { return 0; }
    int getFrameIndex() { return 0; }
    int getLoopCount() { return 0; }
    int getRowBytes() { return 0; }
    int getWidth() { return 0; }
    int getHeight() { return 0; }
    boolean isAnimated() { return false; }
    void seekToFrame(int frame) { }
    void release() { }
}
