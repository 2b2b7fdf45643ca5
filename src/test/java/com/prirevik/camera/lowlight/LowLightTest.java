/*
 * Checks LowLight as a FeatureCamera feature. Registering raises ISO to the highest supported
 * value, and a capture takes a four-shot burst whose merged JPEG must be less noisy than every
 * shot. On deregistration, ISO and burst count return to their earlier values: after the last
 * queued shot if a burst is pending, or at once if rendering is under way. noise measures grain
 * from vertical neighbours.
 */
package com.prirevik.camera.lowlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.prirevik.camera.CameraTestBase;
import com.prirevik.camera.FeatureCamera;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LowLightTest extends CameraTestBase {

    static class Listener extends Shots implements LowLight.LowLightListener {
        @Override public void onIntermediateShutter( int index ) { }
        @Override public void onIntermediatePostview( byte[] data, int index ) { }
    }

    /** Mean difference between vertical neighbours; the scene is flat vertically, so this is noise. */
    private static float noise( Bitmap bitmap ) {
        long sum = 0;
        for ( int x = 0; x < bitmap.getWidth(); x++ ) {
            for ( int y = 1; y < bitmap.getHeight(); y++ ) {
                // Only the green channel is compared.
                sum += Math.abs( Color.green( bitmap.getPixel( x, y ) ) - Color.green( bitmap.getPixel( x, y - 1 ) ) );
            }
        }
        // Divides by the number of vertical pairs. A one-row bitmap has none, so sum stays 0 and
        // the float division 0/0 gives NaN.
        return (float) sum / ( bitmap.getWidth() * ( bitmap.getHeight() - 1 ) );
    }

    @Test
    public void mergesAFourShotHighIsoBurstIntoALessNoisyPicture() throws Exception {
        String initialIso = camera.getParameters().getIso();
        LowLight lowLight = new LowLight();
        Listener shots = new Listener();
        lowLight.setListener( shots );
        camera.setFeature( lowLight );
        String[] isos = camera.getParameters().getSupportedIso().split( "," );
        // ISO is raised to the last supported entry at registration, before any capture.
        assertEquals( isos[isos.length - 1], camera.getParameters().getIso() );

        final int[] shutters = { 0 };
        Picture raw = new Picture(), postview = new Picture(), jpeg = new Picture();
        camera.takePicture( () -> shutters[0]++, raw, postview, jpeg );
        // The burst count of 4 is set by takePicture itself, before any shot arrives.
        assertEquals( 4, camera.getParameters().getBurstTotalCaptures() );
        await( jpeg.taken );

        assertEquals( List.of( 0, 1, 2, 3 ), shots.indexes );
        assertEquals( 1, shutters[0] );
        assertNull( raw.data );
        assertSame( camera, raw.camera );
        assertEquals( 80 * 60 * 3 / 2, postview.data.length );
        assertSame( camera, jpeg.camera );
        Bitmap picture = decode( jpeg.data );
        assertEquals( 160, picture.getWidth() );
        assertEquals( 120, picture.getHeight() );
        for ( byte[] shot : shots.jpegs ) {
            // The merged picture's noise must be below 0.8 times that of each shot, i.e. at least
            // a fifth lower.
            assertTrue( noise( picture ) < noise( decode( shot ) ) * 0.8f );
        }
        assertCarriesExifWithThumbnail( jpeg.data, shots.jpegs.get( 0 ) );
        assertEquals( lowLight.getRenderingStepTotalCnt(), lowLight.getCurrentRenderingStep() );

        camera.setFeature( null );
        FeatureCamera.Parameters params = camera.getParameters();
        // initialIso was read before registration, so this checks a full restore.
        assertEquals( initialIso, params.getIso() );
        assertEquals( 1, params.getBurstTotalCaptures() );
    }

    @Test
    public void deregisteringDuringTheBurstRestoresAfterTheLastShot() {
        String initialIso = camera.getParameters().getIso();
        camera.setFeature( new LowLight() );
        camera.takePicture( null, null, null, null );
        camera.setFeature( null );
        // While the burst is still queued, deregistering leaves the burst at 4. It is restored
        // only after the looper runs the shots.
        assertEquals( 4, camera.getParameters().getBurstTotalCaptures() );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( initialIso, camera.getParameters().getIso() );
        assertEquals( 1, camera.getParameters().getBurstTotalCaptures() );
    }

    @Test
    public void deregisteringWhileRenderingRestoresAtOnce() throws Exception {
        String initialIso = camera.getParameters().getIso();
        camera.setFeature( new LowLight() );
        CountDownLatch rendering = new CountDownLatch( 1 ), deregistered = new CountDownLatch( 1 );
        // The postview callback signals that rendering has reached it, then blocks until
        // setFeature(null) has returned. This makes deregistration happen while rendering is still
        // in progress.
        camera.takePicture( null, null, ( data, c ) -> {
            rendering.countDown();
            try {
                deregistered.await();
            } catch ( InterruptedException e ) {
            }
        }, null );
        await( rendering );
        camera.setFeature( null );
        deregistered.countDown();
        // The values must already be restored here, without waiting for rendering to end.
        assertEquals( initialIso, camera.getParameters().getIso() );
        assertEquals( 1, camera.getParameters().getBurstTotalCaptures() );
    }

    @Test
    public void theApplicationsJpegQualityHoldsWhenTheFeatureIsSetAgain() throws Exception {
        FeatureCamera.Parameters params = camera.getParameters();
        params.setJpegQuality( 20 );
        camera.setParameters( params );
        LowLight lowLight = new LowLight();
        camera.setFeature( lowLight );
        Picture first = new Picture(), second = new Picture();
        camera.takePicture( null, null, null, first );
        await( first.taken );
        camera.setFeature( null );
        // The same instance is registered again, and the quality of 20 the application set must
        // still hold on its next capture.
        camera.setFeature( lowLight );
        camera.takePicture( null, null, null, second );
        await( second.taken );
        assertArrayEquals( atQuality20( first.data ), quantization( second.data ) );
    }
}
