// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps.codec.encoder;

import android.graphics.Bitmap;

import com.prirevik.base.Size;
import com.prirevik.caps.Encoder;
import com.prirevik.stream.Stream;

import java.io.ByteArrayOutputStream;

/**
 * Writes a JPEG of the given size to a stream.
 */
public class JpegEncoder extends Encoder {
    private final Stream mStream;
    private final Size mSize;
    private float mQuality = 0.9f;

    public JpegEncoder(Stream stream, Size size) {
        mStream = stream;
        mSize = new Size(size.getWidth(), size.getHeight());
    }

    /** @param quality 0..1, e.g. 0.95 for quality 95 */
    public void setJpegQuality(float quality) {
        mQuality = quality;
    }

    @Override
    protected Size getTargetSize() {
        return mSize;
    }

    @Override
    protected void encode(int[] argb, byte[] exifApp1) {
        Bitmap bitmap = Bitmap.createBitmap(argb, mSize.getWidth(), mSize.getHeight(),
                Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = Math.max(0, Math.min(100, Math.round(mQuality * 100)));
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IllegalStateException("JPEG compression failed");
        }
        bitmap.recycle();
        byte[] jpeg = out.toByteArray();
        if (exifApp1 == null) {
            mStream.write(jpeg, 0, jpeg.length);
            return;
        }
        // SOI, then the given APP1, then the encoder's segments without their own APP1s.
        mStream.write(jpeg, 0, 2);
        mStream.write(exifApp1, 0, exifApp1.length);
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xff) {
            int marker = jpeg[pos + 1] & 0xff;
            if (marker == 0xda) {
                break;
            }
            int end = pos + 2 + (((jpeg[pos + 2] & 0xff) << 8) | (jpeg[pos + 3] & 0xff));
            if (marker != 0xe1) {
                mStream.write(jpeg, pos, end - pos);
            }
            pos = end;
        }
        mStream.write(jpeg, pos, jpeg.length - pos);
    }
}
