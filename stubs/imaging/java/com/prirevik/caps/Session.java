// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps;

import com.prirevik.base.Iterator;
import com.prirevik.base.Size;

/**
 * Renders a Decoder's picture through encoders, scaled by area average.
 */
public class Session {
    private final Decoder mDecoder;
    private volatile byte[] mExifApp1;

    public Session(Decoder decoder) {
        mDecoder = decoder;
    }

    public Decoder getDecoder() {
        return mDecoder;
    }

    /** @return an Iterator whose step renders the picture through the encoder */
    public Iterator render(final Encoder encoder) {
        return new Iterator() {
            @Override
            protected Object run() {
                Size src = mDecoder.getDimensions();
                Size dst = encoder.getTargetSize();
                int[] pixels = scale(mDecoder.getArgbPixels(), src.getWidth(), src.getHeight(),
                        dst.getWidth(), dst.getHeight());
                encoder.encode(pixels, mExifApp1);
                return encoder;
            }
        };
    }

    /** Internal: the APP1 segment that JPEGs rendered from now on carry. */
    public void setExifSegment(byte[] app1) {
        mExifApp1 = app1;
    }

    /** Each target pixel is the mean of the source pixels it covers (nearest when enlarging). */
    private static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
        if (sw == dw && sh == dh) {
            return src;
        }
        int[] out = new int[dw * dh];
        for (int dy = 0; dy < dh; dy++) {
            int y0 = (int) ((long) dy * sh / dh);
            int y1 = Math.max(y0 + 1, (int) ((long) (dy + 1) * sh / dh));
            for (int dx = 0; dx < dw; dx++) {
                int x0 = (int) ((long) dx * sw / dw);
                int x1 = Math.max(x0 + 1, (int) ((long) (dx + 1) * sw / dw));
                long r = 0, g = 0, b = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int p = src[y * sw + x];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                    }
                }
                long n = (long) (y1 - y0) * (x1 - x0);
                out[dy * dw + dx] = 0xff000000 | (int) ((r + n / 2) / n) << 16
                        | (int) ((g + n / 2) / n) << 8 | (int) ((b + n / 2) / n);
            }
        }
        return out;
    }
}
