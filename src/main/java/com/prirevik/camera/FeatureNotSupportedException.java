/*
 * Unchecked exception, so callers of registerCamera need not catch or declare it.
 */
package com.prirevik.camera;

public class FeatureNotSupportedException extends RuntimeException {
    public FeatureNotSupportedException() {
        super();
    }

    public FeatureNotSupportedException( String message ) {
        super( message );
    }
}
