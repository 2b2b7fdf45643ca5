// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.stream;

import com.prirevik.base.Buffer;

import java.util.Arrays;

/**
 * Reads and writes a Buffer from an offset. Writing past its end grows the buffer.
 */
public class BufferStream extends Stream {
    private final Buffer mBuffer;
    private int mPosition;

    public BufferStream(Buffer buffer, int offset) {
        mBuffer = buffer;
        mPosition = offset;
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public byte[] readRemaining() {
        byte[] data = mBuffer.array();
        byte[] out = Arrays.copyOfRange(data, Math.min(mPosition, data.length), data.length);
        mPosition += out.length;
        return out;
    }

    @Override
    public void write(byte[] src, int offset, int length) {
        mBuffer.ensureCapacity(mPosition + length);
        System.arraycopy(src, offset, mBuffer.array(), mPosition, length);
        mPosition += length;
    }
}
