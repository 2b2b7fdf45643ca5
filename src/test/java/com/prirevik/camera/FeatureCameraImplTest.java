/*
 * Exercises FeatureCameraImpl against the Robolectric camera shadow: pass-through calls, callback
 * wrapping for pictures, preview frames, focus, errors and zoom, and feature routing.
 * RecordingFeature logs each hook, then calls the matching socket default, so the tests see both
 * the routing order and the platform effect. Each check confirms that the application receives
 * this camera in place of the platform one and that the platform state changed.
 */
package com.prirevik.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.prirevik.base.Image;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FeatureCameraImplTest extends CameraTestBase {

    @Test
    public void platformCallsReachTheAttachedCamera() throws Exception {
        assertSame( device, camera.getAndroidCamera() );
        // A dynamic proxy gives a SurfaceHolder whose methods all return null; the test only needs
        // the same instance back from the shadow.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance( getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, ( proxy, method, args ) -> null );
        camera.setPreviewDisplay( holder );
        camera.startPreview();
        assertSame( holder, shadowOf( device ).getPreviewDisplay() );
        assertTrue( shadowOf( device ).isPreviewing() );
        camera.stopPreview();
        assertFalse( shadowOf( device ).isPreviewing() );
        camera.setDisplayOrientation( 90 );
        assertEquals( 90, shadowOf( device ).getDisplayOrientation() );
        camera.unlock();
        assertFalse( shadowOf( device ).isLocked() );
        camera.lock();
        assertTrue( shadowOf( device ).isLocked() );
        // Unlocked again so the next check shows that reconnect relocks the camera.
        camera.unlock();
        camera.reconnect();
        assertTrue( shadowOf( device ).isLocked() );
        camera.release();
        assertTrue( shadowOf( device ).isReleased() );
        // Detaching after release only clears the reference, so getAndroidCamera then returns
        // null.
        camera.detachCamera();
        assertNull( camera.getAndroidCamera() );
    }

    @Test
    public void plainCaptureHandsEachCallbackThePlatformDataAndThisCamera() throws Exception {
        final int[] shutters = { 0 };
        Camera.ShutterCallback shutter = () -> shutters[0]++;
        Picture raw = new Picture(), postview = new Picture(), jpeg = new Picture();
        camera.takePicture( shutter, raw, postview, jpeg );
        await( jpeg.taken );
        assertEquals( 1, shutters[0] );
        assertSame( camera, raw.camera );
        // Raw data arrives as null, yet the callback still runs and still receives this camera.
        assertNull( raw.data );
        assertSame( camera, postview.camera );
        assertSame( camera, jpeg.camera );
        Bitmap picture = decode( jpeg.data );
        assertEquals( 160, picture.getWidth() );
        assertEquals( 120, picture.getHeight() );

        Picture second = new Picture();
        // The three-argument form sends a null postview, and the null shutter and raw callbacks
        // stay null for the platform.
        camera.takePicture( null, null, second );
        await( second.taken );
        assertSame( camera, second.camera );
        assertNotNull( decode( second.data ) );
    }

    @Test
    public void previewFramesReachEachCallbackFormWithThisCamera() {
        final List<Object> got = new ArrayList<Object>();
        Camera.PreviewCallback callback = ( data, cam ) -> { got.add( data ); got.add( cam ); };
        // 7200 bytes, the NV21 size for 80x60: 4800 luma bytes plus 2400 interleaved chroma bytes.
        byte[] frame = new byte[80 * 60 * 3 / 2];
        camera.setPreviewCallback( callback );
        shadowOf( device ).invokePreviewCallback( frame );
        camera.setOneShotPreviewCallback( callback );
        shadowOf( device ).invokePreviewCallback( frame );
        camera.addCallbackBuffer( frame );
        camera.setPreviewCallbackWithBuffer( callback );
        shadowOf( device ).invokePreviewCallback( frame );
        // Three deliveries, one per callback form, each adding the frame and the camera, hence six
        // entries.
        assertEquals( 6, got.size() );
        for ( int i = 0; i < 6; i += 2 ) {
            assertSame( frame, got.get( i ) );
            assertSame( camera, got.get( i + 1 ) );
        }
        assertSame( frame, shadowOf( device ).getAddedCallbackBuffers().get( 0 ) );
    }

    @Test
    public void autoFocusErrorAndZoomReachTheApplicationWithThisCamera() throws Exception {
        final List<Object> got = new ArrayList<Object>();
        camera.autoFocus( ( success, cam ) -> { got.add( success ); got.add( cam ); } );
        // The shadow passes the platform camera, and the wrapper must still hand the application
        // this camera.
        shadowOf( device ).invokeAutoFocusCallback( true, device );
        camera.cancelAutoFocus();
        assertFalse( shadowOf( device ).hasRequestedAutoFocus() );

        camera.setErrorCallback( ( error, cam ) -> { got.add( error ); got.add( cam ); } );
        shadowDevice().fireError( Camera.CAMERA_ERROR_SERVER_DIED );
        // The log holds the focus result, then the error code, each followed by this camera; 100
        // is what CAMERA_ERROR_SERVER_DIED arrived as.
        assertEquals( List.of( true, camera, 100, camera ), got );

        final List<String> zooms = new ArrayList<String>();
        final CountDownLatch stopped = new CountDownLatch( 1 );
        camera.setZoomChangeListener( ( value, stop, cam ) -> {
            assertSame( camera, cam );
            zooms.add( value + ( stop ? " stopped" : "" ) );
            if ( stop ) {
                stopped.countDown();
            }
        } );
        camera.startSmoothZoom( 3 );
        await( stopped );
        // Zoom steps arrive as 1, 2 and then 3 with the stop flag, and each asserts that it
        // carried this camera.
        assertEquals( List.of( "1", "2", "3 stopped" ), zooms );
        // Fetched again after the zoom, so these parameters show the level reached.
        assertEquals( 3, camera.getParameters().getZoom() );
    }

    /** A feature that records its calls and uses the socket's defaults. */
    static class RecordingFeature implements Feature, Feature.FeatureImplementation {
        final List<String> calls = new ArrayList<String>();
        FeatureCamera camera;
        FeatureSocket socket;
        /**
         * When true, registerCamera logs and then throws before keeping the camera or socket.
         */
        boolean refuse;

        @Override public FeatureImplementation getFeatureImplementation() { return this; }
        @Override public void registerCamera( FeatureCamera camera, FeatureSocket socket ) {
            calls.add( "register" );
            if ( refuse ) {
                throw new FeatureNotSupportedException( "no" );
            }
            this.camera = camera;
            this.socket = socket;
        }
        @Override public void deregisterCamera() { calls.add( "deregister" ); }
        @Override public void onTakePicture( Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback p, Camera.PictureCallback j ) {
            calls.add( "takePicture" );
            // Passes the same callbacks to the socket, which wraps them, so the application still
            // gets this camera.
            socket.doTakePicture( s, r, p, j );
        }
        @Override public void onSetParameters( Camera.Parameters params ) { calls.add( "setParameters" ); socket.doSetParameters( params ); }
        @Override public void onAutoFocus( Camera.AutoFocusCallback cb ) { calls.add( "autoFocus" ); socket.doAutoFocus( cb ); }
        @Override public void onCancelAutoFocus() { calls.add( "cancelAutoFocus" ); socket.doCancelAutoFocus(); }
        @Override public void onStartSmoothZoom( int value ) { calls.add( "startSmoothZoom" ); socket.doStartSmoothZoom( value ); }
        @Override public void onStopSmoothZoom() { calls.add( "stopSmoothZoom" ); socket.doStopSmoothZoom(); }
    }

    @Test
    public void aSetFeatureReceivesTheCallsAndItsSocketDoesTheDefault() throws Exception {
        RecordingFeature feature = new RecordingFeature();
        camera.setFeature( feature );
        assertSame( camera, feature.camera );

        Picture jpeg = new Picture();
        camera.takePicture( null, null, jpeg );
        await( jpeg.taken );
        assertSame( camera, jpeg.camera );
        FeatureCamera.Parameters params = camera.getParameters();
        params.setJpegQuality( 42 );
        camera.setParameters( params );
        // The change travelled from the feature hook to the socket and on to the platform; reading
        // the device parameters confirms that it arrived.
        assertEquals( 42, device.getParameters().getJpegQuality() );
        camera.autoFocus( null );
        assertTrue( shadowOf( device ).hasRequestedAutoFocus() );
        camera.cancelAutoFocus();
        camera.startSmoothZoom( 1 );
        camera.stopSmoothZoom();
        assertEquals( List.of( "register", "takePicture", "setParameters", "autoFocus", "cancelAutoFocus",
                "startSmoothZoom", "stopSmoothZoom" ), feature.calls );

        RecordingFeature next = new RecordingFeature();
        camera.setFeature( next );
        // Index 7 follows the seven earlier entries, so the first feature was deregistered when
        // the next one was set.
        assertEquals( "deregister", feature.calls.get( 7 ) );
        camera.release();
        // release deregistered next through setFeature(null); the later cancelAutoFocus adds
        // nothing, which shows no feature is still set.
        assertEquals( List.of( "register", "deregister" ), next.calls );
        camera.cancelAutoFocus();
        assertEquals( 2, next.calls.size() );
    }

    @Test
    public void aRefusedFeatureReachesTheCallerAndIsNotSet() {
        RecordingFeature refused = new RecordingFeature();
        refused.refuse = true;
        try {
            camera.setFeature( refused );
            fail();
        } catch ( FeatureNotSupportedException expected ) {
        }
        // Goes to the socket default, since mFeature stayed null after the throw; the refused
        // feature logs only its register attempt.
        camera.cancelAutoFocus();
        assertEquals( List.of( "register" ), refused.calls );
    }

    @Test
    public void featurePreviewImagesHoldTheFrameAtPreviewSizeInNv21() {
        RecordingFeature feature = new RecordingFeature();
        camera.setFeature( feature );
        final List<Object> got = new ArrayList<Object>();
        // The socket handed over at registration installs this callback on the platform camera.
        feature.socket.setFeaturePreviewCallback( ( image, cam ) -> { got.add( image ); got.add( cam ); } );
        byte[] frame = new byte[80 * 60 * 3 / 2];
        for ( int i = 0; i < frame.length; i++ ) {
            // Filling with an index pattern lets the byte-for-byte comparison catch shifted or
            // partial copies.
            frame[i] = (byte) i;
        }
        // The preview size is 80x60 from the fixture, read by the socket when the frame arrives.
        shadowOf( device ).invokePreviewCallback( frame );
        Image image = (Image) got.get( 0 );
        assertSame( camera, got.get( 1 ) );
        assertEquals( 80, image.getDimensions().getWidth() );
        assertEquals( 60, image.getDimensions().getHeight() );
        byte[] held = new byte[frame.length];
        image.asBuffer().get( held );
        assertArrayEquals( frame, held );
    }

    @Test
    public void pluginsAreHandedTheCameraAndToldWhenRemoved() {
        final List<Object> got = new ArrayList<Object>();
        Plugin plugin = new Plugin() {
            @Override public void registerCamera( FeatureCamera cam ) {
                got.add( cam );
                // Installed through the camera's public setPreviewCallback, so the plugin's frames
                // get the FeatureCameraImpl wrapping.
                cam.setPreviewCallback( ( data, c ) -> got.add( data ) );
            }
            @Override public void deregisterCamera() { got.add( "removed" ); }
        };
        camera.addPlugin( plugin );
        byte[] frame = new byte[8];
        shadowOf( device ).invokePreviewCallback( frame );
        camera.removePlugin( plugin );
        // The order shows the camera handed in, then the frame delivered through the plugin's
        // callback, then the removal notice.
        assertEquals( List.of( camera, frame, "removed" ), got );
    }
}
