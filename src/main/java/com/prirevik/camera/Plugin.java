package com.prirevik.camera;

/**
 * An extension attached to a camera with FeatureCamera.addPlugin and detached with
 * FeatureCamera.removePlugin.
 */
public interface Plugin {
    /**
     * Called when the plugin is added to a camera.
     * @param camera the camera the plugin may now use
     */
    public void registerCamera( final FeatureCamera camera );
    /**
     * Called when the plugin is removed; it should drop its references to the camera.
     */
    public void deregisterCamera();
}
