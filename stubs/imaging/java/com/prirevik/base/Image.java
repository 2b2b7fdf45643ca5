// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.base;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * A YUV image. Odd sizes round the chroma planes up.
 */
public class Image {
    /**
     * Pixel layouts. YUV_420P is planar I420 (Y, U, V); NV21 is a Y plane followed by
     * interleaved V,U pairs.
     */
    public enum Config {
        YUV_420P, NV21
    }

    private final Size mSize;
    private final Config mConfig;
    private final byte[] mPixels;

    /** Allocates the pixels; a null config throws NullPointerException. */
    public Image(Size size, Config config) {
        mConfig = Objects.requireNonNull(config, "config");
        mSize = new Size(size.getWidth(), size.getHeight());
        int w = size.getWidth();
        int h = size.getHeight();
        mPixels = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
    }

    public Size getDimensions() {
        return mSize;
    }

    /** @return a view over the image's own pixels; writes through it change the image */
    public ByteBuffer asBuffer() {
        return ByteBuffer.wrap(mPixels);
    }

    /** Internal: the pixels as ARGB, converted with BT.601 full range. */
    public int[] toArgb() {
        int w = mSize.getWidth();
        int h = mSize.getHeight();
        int cw = (w + 1) / 2;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = chromaIndex(x / 2, y / 2, cw);
                float lum = mPixels[y * w + x] & 0xff;
                float u = (mPixels[c] & 0xff) - 128f;
                float v = (mPixels[c + chromaGap(cw, (h + 1) / 2)] & 0xff) - 128f;
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344136f * u - 0.714136f * v);
                int b = clamp(lum + 1.772f * u);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /** Internal: sets the pixels from ARGB of the image's size, BT.601 full range. */
    public void fromArgb(int[] argb) {
        int w = mSize.getWidth();
        int h = mSize.getHeight();
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            mPixels[i] = (byte) clamp(0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff)
                    + 0.114f * (p & 0xff));
        }
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                float r = 0, g = 0, b = 0;
                int n = 0;
                for (int y = 2 * cy; y < Math.min(h, 2 * cy + 2); y++) {
                    for (int x = 2 * cx; x < Math.min(w, 2 * cx + 2); x++) {
                        int p = argb[y * w + x];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                int c = chromaIndex(cx, cy, cw);
                mPixels[c] = (byte) clamp(-0.168736f * r - 0.331264f * g + 0.5f * b + 128f);
                mPixels[c + chromaGap(cw, ch)] =
                        (byte) clamp(0.5f * r - 0.418688f * g - 0.081312f * b + 128f);
            }
        }
    }

    /** Index of the U sample of chroma position (cx, cy). */
    private int chromaIndex(int cx, int cy, int cw) {
        int base = mSize.getWidth() * mSize.getHeight();
        if (mConfig == Config.NV21) {
            return base + (cy * cw + cx) * 2 + 1;
        }
        return base + cy * cw + cx;
    }

    /** Distance from a U sample to its V sample. */
    private int chromaGap(int cw, int ch) {
        return mConfig == Config.NV21 ? -1 : cw * ch;
    }

    private static int clamp(float value) {
        int v = Math.round(value);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
