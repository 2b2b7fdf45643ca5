// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps.codec.decoder;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;

/**
 * A Decoder over an Image.
 */
public class ImageDecoder extends Decoder {
    private final Image mImage;

    public ImageDecoder(Image image) {
        mImage = image;
    }

    @Override
    public Size getDimensions() {
        return mImage.getDimensions();
    }

    @Override
    public int[] getArgbPixels() {
        return mImage.toArgb();
    }
}
