// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.base;

import java.util.Arrays;

/**
 * A byte buffer. It grows when a stream writes past its end.
 */
public class Buffer {
    private byte[] mData;

    /** Wraps the given bytes without copying them. */
    public Buffer(byte[] data) {
        mData = data;
    }

    public Buffer(int capacity) {
        mData = new byte[capacity];
    }

    /** Copies length bytes starting at srcOffset into dst at dstOffset. */
    public void get(byte[] dst, int dstOffset, int srcOffset, int length) {
        System.arraycopy(mData, srcOffset, dst, dstOffset, length);
    }

    /** Internal: the backing array, valid until the next ensureCapacity. */
    public byte[] array() {
        return mData;
    }

    /** Internal: grows the buffer so it holds at least size bytes. */
    public void ensureCapacity(int size) {
        if (size > mData.length) {
            mData = Arrays.copyOf(mData, size);
        }
    }
}
