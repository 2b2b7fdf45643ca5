// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps;

import com.prirevik.base.Size;

/**
 * A source picture.
 */
public abstract class Decoder {
    public abstract Size getDimensions();

    /** Internal: the full-size picture as ARGB pixels, row by row; callers must not change it. */
    public abstract int[] getArgbPixels();
}
