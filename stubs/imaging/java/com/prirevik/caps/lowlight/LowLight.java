// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps.lowlight;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.encoder.ImageEncoder;

/**
 * Merges a burst of pictures of one scene (same size) into one with less noise: the per-pixel
 * mean of all. The merge is computed once, when first needed.
 */
public class LowLight {
    private final Decoder[] mSources;
    private int[] mMerged;

    public LowLight(Decoder[] sources) {
        mSources = sources.clone();
    }

    /** Renders the result into the image's size and config. */
    public void generatePreview(Image image) {
        final Size size = getSize();
        Decoder merged = new Decoder() {
            @Override
            public Size getDimensions() {
                return size;
            }

            @Override
            public int[] getArgbPixels() {
                return merged();
            }
        };
        new Session(merged).render(new ImageEncoder(image)).step(0);
    }

    /** @return the result as a new full-size YUV_420P Image */
    public Image renderImage() {
        Image image = new Image(getSize(), Image.Config.YUV_420P);
        image.fromArgb(merged());
        return image;
    }

    private Size getSize() {
        Size size = mSources[0].getDimensions();
        return new Size(size.getWidth(), size.getHeight());
    }

    private synchronized int[] merged() {
        if (mMerged == null) {
            int n = mSources.length;
            int[] r = null, g = null, b = null;
            for (Decoder d : mSources) {
                int[] p = d.getArgbPixels();
                if (r == null) {
                    r = new int[p.length];
                    g = new int[p.length];
                    b = new int[p.length];
                }
                for (int i = 0; i < p.length; i++) {
                    r[i] += (p[i] >> 16) & 0xff;
                    g[i] += (p[i] >> 8) & 0xff;
                    b[i] += p[i] & 0xff;
                }
            }
            int[] out = new int[r.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = 0xff000000 | ((r[i] + n / 2) / n) << 16 | ((g[i] + n / 2) / n) << 8
                        | ((b[i] + n / 2) / n);
            }
            mMerged = out;
        }
        return mMerged;
    }
}
