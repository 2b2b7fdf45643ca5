// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps.hdr2;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.encoder.ImageEncoder;

/**
 * Fuses two differently exposed pictures of one scene (same size) into one. Each pixel of each
 * picture is weighted by how well exposed it is (a Gaussian around mid-grey on its luminance),
 * and the weights are normalized per pixel. The fusion is computed once, when first needed.
 */
public class HDR2 {
    private static final float SIGMA = 0.2f;

    private final Decoder mFirst;
    private final Decoder mSecond;
    private int[] mFused;

    public HDR2(Session s1, Session s2) {
        mFirst = s1.getDecoder();
        mSecond = s2.getDecoder();
    }

    /** @return the size of the first picture */
    public Size getRenderSize() {
        Size size = mFirst.getDimensions();
        return new Size(size.getWidth(), size.getHeight());
    }

    /** Renders the result into the image's size and config. */
    public void generatePreview(Image image) {
        render(image);
    }

    /** Renders the result full size into the image. */
    public void renderToImage(Image image) {
        render(image);
    }

    private void render(Image image) {
        final Size size = getRenderSize();
        Decoder fused = new Decoder() {
            @Override
            public Size getDimensions() {
                return size;
            }

            @Override
            public int[] getArgbPixels() {
                return fused();
            }
        };
        new Session(fused).render(new ImageEncoder(image)).step(0);
    }

    private synchronized int[] fused() {
        if (mFused == null) {
            int[] a = mFirst.getArgbPixels();
            int[] b = mSecond.getArgbPixels();
            int[] out = new int[a.length];
            for (int i = 0; i < a.length; i++) {
                float wa = weight(a[i]);
                float wb = weight(b[i]);
                float sum = wa + wb;
                int r = Math.round((wa * ((a[i] >> 16) & 0xff) + wb * ((b[i] >> 16) & 0xff)) / sum);
                int g = Math.round((wa * ((a[i] >> 8) & 0xff) + wb * ((b[i] >> 8) & 0xff)) / sum);
                int bl = Math.round((wa * (a[i] & 0xff) + wb * (b[i] & 0xff)) / sum);
                out[i] = 0xff000000 | (r << 16) | (g << 8) | bl;
            }
            mFused = out;
        }
        return mFused;
    }

    /** How well exposed an ARGB pixel is, from its luminance. */
    private static float weight(int p) {
        float lum = (0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff)
                + 0.114f * (p & 0xff)) / 255f - 0.5f;
        return (float) Math.exp(-lum * lum / (2 * SIGMA * SIGMA)) + 1e-6f;
    }
}
