package com.prirevik.camera;

/**
 * Top level feature class.
 * Holds method for getting a reference to the actual implementation
 * in every subclass.
 *
 */
public interface Feature {

    /**
     * Exposes camera methods to the implementation, default
     * Camera functionality uses full implementation but
     * can be overridden or extended by the implementation when
     * the implementation implements overloaded versions of these
     * methods.
     */
    public interface FeatureSocket {
        /**
         * Delivers preview frames as Image objects through ImageCallback. It has no onX
         * counterpart on FeatureImplementation.
         */
        public void setFeaturePreviewCallback( final Camera.ImageCallback callback );
        /**
         * Default camera behaviour. Each doX here pairs with onX on FeatureImplementation, and an
         * onX calls it when it does not handle the call itself.
         */
        public void doTakePicture( final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback postview, final Camera.PictureCallback jpeg);
        public void doSetParameters( final Camera.Parameters params );
        public void doAutoFocus( final Camera.AutoFocusCallback callback );
        public void doCancelAutoFocus(  );
        public void doStartSmoothZoom( final int value );
        public void doStopSmoothZoom(  );
    }

    /**
     * This is the actual implementation. A class being a {@link FeatureImplementation}
     * should be able to implement any method within the {@link Camera}
     * subtypes it has available. It could also decide not to implement the method
     * at all in which case it needs to call the same method on the associated
     * FeatureSocket. If it doesn't call and it doesn't implement it will
     * not only cause undesired behaviour (no image or exception in some methods)
     * it could also cause library instability.
     *
     * This feature implementation should be flexible in such a way that
     * features extending this one should be able to use part of the full
     * functionality and be able to add new functionality on top and
     * override method when needed.
     */
    public interface FeatureImplementation {

        /**
         * Registers this feature with the camera, preferebly always at start
         * @param camera camera to register to
         * @param socket the socket associated with this feature implementation
         * @throws FeatureNotSupportedException when this feature isn't supported with the current
         *                                      camera and/or device
         */
        public void registerCamera( final FeatureCamera camera, final FeatureSocket socket ) throws FeatureNotSupportedException;
        /**
         * Deregisters this feature from the camera, preferably always at the end.
         * The goal of this method is to clean up any allocation or references to
         * this feature instance during his life.
         */
        public void deregisterCamera();

        /**
         * Hooks matching the socket's doX methods. An implementation that adds nothing should
         * forward the same arguments to the socket.
         */
        public void onTakePicture( final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback postview, final Camera.PictureCallback jpeg );
        public void onSetParameters( final Camera.Parameters params );
        public void onAutoFocus( final Camera.AutoFocusCallback callback );
        public void onCancelAutoFocus(  );
        public void onStartSmoothZoom( final int value );
        public void onStopSmoothZoom(  );
    }

    /**
     * Any {@link Feature} should be able to return itself implementing the
     * {@link FeatureImplementation}
     * @return feature implementation reference
     */
    public FeatureImplementation getFeatureImplementation();
}
