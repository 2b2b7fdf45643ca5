// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps.codec.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.caps.Decoder;
import com.prirevik.stream.Stream;

/**
 * A Decoder of a JPEG.
 */
public class JpegDecoder extends Decoder {
    private final Size mSize;
    private final int[] mPixels;

    private JpegDecoder(int width, int height, int[] pixels) {
        mSize = new Size(width, height);
        mPixels = pixels;
    }

    /** @return an Iterator whose step decodes the JPEG in the stream into a JpegDecoder */
    public static Iterator create(final Stream stream) {
        return new Iterator() {
            @Override
            protected Object run() {
                byte[] jpeg = stream.readRemaining();
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (bitmap == null) {
                    throw new IllegalArgumentException("not a decodable JPEG");
                }
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                bitmap.recycle();
                return new JpegDecoder(w, h, pixels);
            }
        };
    }

    @Override
    public Size getDimensions() {
        return mSize;
    }

    @Override
    public int[] getArgbPixels() {
        return mPixels;
    }
}
