// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps.codec.encoder;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.Encoder;

/**
 * Renders into an Image, at its size and config.
 */
public class ImageEncoder extends Encoder {
    private final Image mImage;

    public ImageEncoder(Image image) {
        mImage = image;
    }

    @Override
    protected Size getTargetSize() {
        return mImage.getDimensions();
    }

    @Override
    protected void encode(int[] argb, byte[] exifApp1) {
        mImage.fromArgb(argb);
    }
}
