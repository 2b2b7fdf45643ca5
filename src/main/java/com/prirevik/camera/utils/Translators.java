/*
 * Maps platform image formats to Image.Config. Only NV21 has a counterpart; every other format,
 * JPEG and YV12 included, yields null, so callers must handle a null config.
 */
package com.prirevik.camera.utils;

import android.graphics.ImageFormat;

import com.prirevik.base.Image;

/**
 * Translations between platform camera values and the imaging library's.
 */
public class Translators {

    /**
     * Translates an android.graphics.ImageFormat code to the Image.Config of the same layout.
     * @param format the platform image format, for example the preview format
     * @return the image configuration, or null when the library has no such layout
     */
    public static Image.Config translateToPrirevikImageConfig( final int format ) {
        switch ( format ) {
        case ImageFormat.NV21:
            return Image.Config.NV21;
        default:
            return null;
        }
    }
}
