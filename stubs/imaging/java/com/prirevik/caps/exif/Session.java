// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps.exif;

import com.prirevik.stream.Stream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The EXIF of a JPEG, which can get a new thumbnail and be put into a caps.Session's JPEGs.
 */
public class Session {
    private static final byte[] EXIF_HEADER = { 'E', 'x', 'i', 'f', 0, 0 };
    /**
     * Used when the JPEG has no EXIF: little endian header and an IFD0 with only Orientation = 1
     * (readers skip the next-IFD offset of an empty IFD).
     */
    private static final byte[] MINIMAL_TIFF = { 'I', 'I', 42, 0, 8, 0, 0, 0,
            1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };

    private byte[] mTiff;

    /** Reads the EXIF APP1 segment of the JPEG in the stream. */
    public Session(Stream stream) {
        byte[] jpeg = stream.readRemaining();
        if (jpeg.length < 2 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            throw new IllegalArgumentException("not a JPEG");
        }
        mTiff = MINIMAL_TIFF;
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xff) {
            int marker = jpeg[pos + 1] & 0xff;
            if (marker == 0xda || marker == 0xd9) {
                break;
            }
            int length = ((jpeg[pos + 2] & 0xff) << 8) | (jpeg[pos + 3] & 0xff);
            int data = pos + 4;
            if (marker == 0xe1 && length >= 8 && data + length - 2 <= jpeg.length
                    && Arrays.equals(Arrays.copyOfRange(jpeg, data, data + 6), EXIF_HEADER)) {
                mTiff = Arrays.copyOfRange(jpeg, data + 6, pos + 2 + length);
                break;
            }
            pos += 2 + length;
        }
    }

    /**
     * Makes the given JPEG the EXIF thumbnail: a new IFD1 and the thumbnail bytes are appended
     * to the TIFF data, and IFD0 points to that IFD1.
     */
    public void setThumbnail(byte[] jpeg) {
        ByteOrder order = mTiff[0] == 'M' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        ByteBuffer tiff = ByteBuffer.wrap(mTiff).order(order);
        int ifd0 = tiff.getInt(4);
        int nextIfdPos = ifd0 + 2 + 12 * (tiff.getShort(ifd0) & 0xffff);
        int ifd1 = (mTiff.length + 1) & ~1;
        int thumbPos = ifd1 + 2 + 3 * 12 + 4;
        if (thumbPos + jpeg.length + 8 > 0xffff) {
            throw new IllegalArgumentException("thumbnail too large for the APP1 segment");
        }
        ByteBuffer out = ByteBuffer.allocate(thumbPos + jpeg.length).order(order);
        out.put(mTiff);
        out.putInt(nextIfdPos, ifd1);
        out.position(ifd1);
        out.putShort((short) 3);
        out.putShort((short) 0x0103).putShort((short) 3).putInt(1);
        out.putShort((short) 6).putShort((short) 0);
        out.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(thumbPos);
        out.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(jpeg.length);
        out.putInt(0);
        out.put(jpeg);
        mTiff = out.array();
    }

    /** JPEGs rendered from the given session from now on carry this EXIF. */
    public void setExifToSession(com.prirevik.caps.Session session) {
        ByteArrayOutputStream app1 = new ByteArrayOutputStream();
        int length = 2 + EXIF_HEADER.length + mTiff.length;
        if (length > 0xffff) {
            throw new IllegalStateException("EXIF too large for an APP1 segment");
        }
        app1.write(0xff);
        app1.write(0xe1);
        app1.write(length >> 8);
        app1.write(length);
        app1.write(EXIF_HEADER, 0, EXIF_HEADER.length);
        app1.write(mTiff, 0, mTiff.length);
        session.setExifSegment(app1.toByteArray());
    }
}
