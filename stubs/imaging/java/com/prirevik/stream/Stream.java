// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.stream;

/**
 * A byte stream with a position.
 */
public abstract class Stream {
    /** @return the current position in bytes */
    public abstract long getPosition();

    /** Internal: reads every byte from the position to the end. */
    public abstract byte[] readRemaining();

    /** Internal: writes bytes at the position and advances it. */
    public abstract void write(byte[] src, int offset, int length);
}
