/*
 * Routes FeatureCamera calls either straight to the attached platform camera or, for picture,
 * parameter, focus and smooth-zoom calls, through the set feature's onX hook, which may call the
 * matching doX on the private Socket to reach the camera. Callbacks the application passes are
 * wrapped in platform callbacks that forward the same arguments but substitute this
 * FeatureCameraImpl for the platform camera. A camera must be attached before any camera call.
 * mCamera is read at call time by both the outer class and the Socket, so attaching or detaching
 * changes both paths at once.
 */
package com.prirevik.camera;

import android.view.SurfaceHolder;

import com.prirevik.base.Image;
import com.prirevik.base.Size;
import com.prirevik.camera.utils.Translators;

import java.io.IOException;

/**
 * The FeatureCamera over an attached android.hardware.Camera. Every callback is wrapped so that
 * the application receives this camera. While a Feature is set, the calls that Feature's
 * FeatureImplementation hooks go to its onX methods; the socket's doX methods do the default.
 */
public class FeatureCameraImpl implements FeatureCamera {

    private android.hardware.Camera mCamera;
    /**
     * Non-null only while a feature is registered; every routed call checks it to choose between
     * the feature hook and the socket default.
     */
    private Feature.FeatureImplementation mFeature;
    /**
     * One socket per camera, handed to every feature that registers; its methods read mCamera when
     * called, so they follow a later attachCamera.
     */
    private final Socket mSocket = new Socket();

    @Override
    public void attachCamera( android.hardware.Camera camera ) {
        mCamera = camera;
    }

    @Override
    public void detachCamera() {
        mCamera = null;
    }

    @Override
    public android.hardware.Camera getAndroidCamera() {
        return mCamera;
    }

    /**
     * Deregisters the feature already set, then registers the new one. A feature whose
     * registerCamera throws is not set.
     */
    @Override
    public void setFeature( Feature feature ) {
        if ( mFeature != null ) {
            Feature.FeatureImplementation old = mFeature;
            // Cleared before deregisterCamera runs, so calls the old feature makes on this camera
            // while deregistering take the socket defaults instead of re-entering its own hooks.
            mFeature = null;
            old.deregisterCamera();
        }
        if ( feature != null ) {
            Feature.FeatureImplementation implementation = feature.getFeatureImplementation();
            // If registerCamera throws, the exception reaches the caller and mFeature stays null:
            // the old feature is already deregistered and the defaults apply.
            implementation.registerCamera( this, mSocket );
            mFeature = implementation;
        }
    }

    @Override
    public void addPlugin( Plugin plugin ) {
        // No list of plugins is kept; the plugin receives this camera and works through its public
        // calls, so its callbacks get the same wrapping as the application's.
        plugin.registerCamera( this );
    }

    @Override
    public void removePlugin( Plugin plugin ) {
        plugin.deregisterCamera();
    }

    @Override
    public void startPreview() {
        mCamera.startPreview();
    }

    @Override
    public void stopPreview() {
        mCamera.stopPreview();
    }

    @Override
    public void setPreviewDisplay( SurfaceHolder holder ) throws IOException {
        mCamera.setPreviewDisplay( holder );
    }

    @Override
    public void setDisplayOrientation( int degrees ) {
        mCamera.setDisplayOrientation( degrees );
    }

    @Override
    public void reconnect() throws IOException {
        mCamera.reconnect();
    }

    @Override
    public void unlock() {
        mCamera.unlock();
    }

    @Override
    public void lock() {
        mCamera.lock();
    }

    /**
     * Deregisters the feature, then releases the platform camera.
     */
    @Override
    public void release() {
        // Going through setFeature(null) deregisters the feature while the platform camera is
        // still open, before it is released.
        setFeature( null );
        mCamera.release();
    }

    @Override
    public void takePicture( final ShutterCallback shutter, final PictureCallback raw,
            final PictureCallback postview, final PictureCallback jpeg ) {
        if ( mFeature != null ) {
            mFeature.onTakePicture( shutter, raw, postview, jpeg );
        } else {
            mSocket.doTakePicture( shutter, raw, postview, jpeg );
        }
    }

    @Override
    public void takePicture( final ShutterCallback shutter, final PictureCallback raw,
            final PictureCallback jpeg ) {
        // The platform's three-callback form, which has no postview callback.
        takePicture( shutter, raw, null, jpeg );
    }

    @Override
    public void setParameters( Camera.Parameters params ) {
        if ( mFeature != null ) {
            mFeature.onSetParameters( params );
        } else {
            mSocket.doSetParameters( params );
        }
    }

    @Override
    public FeatureCamera.Parameters getParameters() {
        // A new wrapper over the platform's parameters on every call; changes reach the camera
        // only when passed back to setParameters, which routes through the feature like the other
        // hooked calls.
        return new FeatureCameraParameters( mCamera.getParameters() );
    }

    @Override
    public void autoFocus( AutoFocusCallback cb ) {
        if ( mFeature != null ) {
            mFeature.onAutoFocus( cb );
        } else {
            mSocket.doAutoFocus( cb );
        }
    }

    @Override
    public void cancelAutoFocus() {
        if ( mFeature != null ) {
            mFeature.onCancelAutoFocus();
        } else {
            mSocket.doCancelAutoFocus();
        }
    }

    @Override
    public void startSmoothZoom( int zoomValue ) {
        if ( mFeature != null ) {
            mFeature.onStartSmoothZoom( zoomValue );
        } else {
            mSocket.doStartSmoothZoom( zoomValue );
        }
    }

    @Override
    public void stopSmoothZoom() {
        if ( mFeature != null ) {
            mFeature.onStopSmoothZoom();
        } else {
            mSocket.doStopSmoothZoom();
        }
    }

    @Override
    public void setZoomChangeListener( final OnZoomChangeListener listener ) {
        // A null listener passes null to the platform, clearing it; otherwise the wrapper forwards
        // the zoom value and stop flag with this camera.
        mCamera.setZoomChangeListener( listener == null ? null : new android.hardware.Camera.OnZoomChangeListener() {
            @Override
            public void onZoomChange( int zoomValue, boolean stopped, android.hardware.Camera camera ) {
                listener.onZoomChange( zoomValue, stopped, FeatureCameraImpl.this );
            }
        } );
    }

    @Override
    public void setErrorCallback( final ErrorCallback cb ) {
        mCamera.setErrorCallback( cb == null ? null : new android.hardware.Camera.ErrorCallback() {
            @Override
            public void onError( int error, android.hardware.Camera camera ) {
                cb.onError( error, FeatureCameraImpl.this );
            }
        } );
    }

    @Override
    public void addCallbackBuffer( final byte[] callbackBuffer ) {
        mCamera.addCallbackBuffer( callbackBuffer );
    }

    @Override
    public void setOneShotPreviewCallback( PreviewCallback cb ) {
        // The same wrapper serves all three preview-callback forms, so each hands the application
        // the frame bytes unchanged together with this camera.
        mCamera.setOneShotPreviewCallback( wrap( cb ) );
    }

    @Override
    public void setPreviewCallback( PreviewCallback cb ) {
        mCamera.setPreviewCallback( wrap( cb ) );
    }

    @Override
    public void setPreviewCallbackWithBuffer( PreviewCallback cb ) {
        mCamera.setPreviewCallbackWithBuffer( wrap( cb ) );
    }

    /**
     * Returns null for null so the platform sees no callback rather than a wrapper around nothing;
     * the PictureCallback overload below does the same.
     */
    private android.hardware.Camera.PreviewCallback wrap( final PreviewCallback cb ) {
        return cb == null ? null : new android.hardware.Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame( byte[] data, android.hardware.Camera camera ) {
                cb.onPreviewFrame( data, FeatureCameraImpl.this );
            }
        };
    }

    private android.hardware.Camera.PictureCallback wrap( final PictureCallback cb ) {
        return cb == null ? null : new android.hardware.Camera.PictureCallback() {
            @Override
            public void onPictureTaken( byte[] data, android.hardware.Camera camera ) {
                cb.onPictureTaken( data, FeatureCameraImpl.this );
            }
        };
    }

    /**
     * The default camera behaviour, handed to the feature at registration.
     */
    private class Socket implements Feature.FeatureSocket {

        @Override
        public void setFeaturePreviewCallback( final Camera.ImageCallback callback ) {
            // Uses the platform's single preview-callback slot, so it replaces any callback set
            // through setPreviewCallback and is replaced by a later one.
            mCamera.setPreviewCallback( callback == null ? null : new android.hardware.Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame( byte[] data, android.hardware.Camera camera ) {
                    // Parameters are read on every frame, so each Image follows the preview size
                    // and format in force when that frame arrives; an 80x60 NV21 frame of 7200
                    // bytes becomes an 80x60 NV21 Image.
                    android.hardware.Camera.Parameters params = camera.getParameters();
                    android.hardware.Camera.Size size = params.getPreviewSize();
                    Image image = new Image( new Size( size.width, size.height ),
                            Translators.translateToPrirevikImageConfig( params.getPreviewFormat() ) );
                    image.asBuffer().put( data );
                    callback.onImage( image, FeatureCameraImpl.this );
                }
            } );
        }

        @Override
        public void doTakePicture( final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                final Camera.PictureCallback postview, final Camera.PictureCallback jpeg ) {
            // The shutter is wrapped here because its callback takes no camera argument; the
            // picture callbacks go through wrap, so null ones stay null for the platform.
            mCamera.takePicture( shutter == null ? null : new android.hardware.Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    shutter.onShutter();
                }
            }, wrap( raw ), wrap( postview ), wrap( jpeg ) );
        }

        @Override
        public void doSetParameters( final Camera.Parameters params ) {
            // Applies the wrapper's underlying platform parameters, so everything set on the
            // wrapper, including its key=value extensions, reaches the camera in one call.
            mCamera.setParameters( params.getAndroidParameters() );
        }

        @Override
        public void doAutoFocus( final Camera.AutoFocusCallback callback ) {
            mCamera.autoFocus( callback == null ? null : new android.hardware.Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus( boolean success, android.hardware.Camera camera ) {
                    callback.onAutoFocus( success, FeatureCameraImpl.this );
                }
            } );
        }

        @Override
        public void doCancelAutoFocus() {
            mCamera.cancelAutoFocus();
        }

        @Override
        public void doStartSmoothZoom( final int value ) {
            mCamera.startSmoothZoom( value );
        }

        @Override
        public void doStopSmoothZoom() {
            mCamera.stopSmoothZoom();
        }
    }
}
