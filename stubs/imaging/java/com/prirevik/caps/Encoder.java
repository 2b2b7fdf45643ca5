// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.caps;

import com.prirevik.base.Size;

/**
 * A render target. A Session scales the picture to getTargetSize() and hands it over.
 */
public abstract class Encoder {
    /** @return the size the picture is rendered at */
    protected abstract Size getTargetSize();

    /**
     * Takes the rendered picture.
     *
     * @param argb pixels at getTargetSize()
     * @param exifApp1 a whole APP1 segment for JPEG output, or null
     */
    protected abstract void encode(int[] argb, byte[] exifApp1);
}
