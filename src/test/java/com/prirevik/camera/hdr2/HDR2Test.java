/*
 * Checks HDR2 as a FeatureCamera feature. One takePicture must set exposure bracketing, receive
 * three shots and return one fused JPEG and postview, with progress ending at 1. Other tests cover
 * refusal when exposure compensation does not span both sides of zero, how options become clamped
 * bracketing, a second capture being ignored, deregistering during a capture, and the
 * application's JPEG quality being kept. Listener combines Shots from CameraTestBase with HDR2's
 * per-shot callbacks, which it leaves empty.
 */
package com.prirevik.camera.hdr2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.prirevik.camera.CameraTestBase;
import com.prirevik.camera.FeatureCamera;
import com.prirevik.camera.FeatureNotSupportedException;

import org.junit.Test;

import java.util.List;

public class HDR2Test extends CameraTestBase {

    static class Listener extends Shots implements HDR2.HDR2Listener {
        @Override public void onIntermediateShutter( int index ) { }
        @Override public void onIntermediatePostview( byte[] data, int index ) { }
    }

    private HDR2 setHdr( Listener listener ) {
        HDR2 hdr = new HDR2();
        hdr.setListener( listener );
        camera.setFeature( hdr );
        return hdr;
    }

    private List<Integer> bracketing() {
        return camera.getParameters().getExposureBracketing();
    }

    @Test
    public void fusesThreeBracketedShotsIntoAnHdrPostviewAndJpeg() throws Exception {
        Listener shots = new Listener();
        HDR2 hdr = setHdr( shots );
        // A one-element array lets the lambda count calls. The application's shutter must fire
        // once for all three shots; the per-shot events go to the listener instead.
        final int[] shutters = { 0 };
        Picture raw = new Picture(), postview = new Picture(), jpeg = new Picture();
        camera.takePicture( () -> shutters[0]++, raw, postview, jpeg );
        // DEFAULT_EV_STEP is in EV, while bracketing holds compensation indexes, so d is the EV
        // step divided by the index step, rounded. For example, a 1 EV step with a 1/3 EV index
        // step gives d = 3. The order is darker, brighter, then the normal exposure.
        int d = Math.round( HDR2.DEFAULT_EV_STEP / camera.getParameters().getExposureCompensationStep() );
        assertEquals( List.of( -d, d, 0 ), bracketing() );
        await( jpeg.taken );

        assertEquals( List.of( 0, 1, 2 ), shots.indexes );
        assertEquals( 1, shutters[0] );
        // The raw callback gets no data but still receives the camera.
        assertNull( raw.data );
        assertSame( camera, raw.camera );
        // The postview is 80×60, half the picture size on each side, at 3/2 bytes per pixel, the
        // size of a 12-bit YUV 4:2:0 frame.
        assertEquals( 80 * 60 * 3 / 2, postview.data.length );
        assertSame( camera, jpeg.camera );
        Bitmap picture = decode( jpeg.data ), dark = decode( shots.jpegs.get( 0 ) ), bright = decode( shots.jpegs.get( 1 ) );
        assertEquals( 160, picture.getWidth() );
        assertEquals( 120, picture.getHeight() );
        // The fused picture must measure more than 3 levels brighter than the dark shot over the
        // range meanLevel reads, and must have fewer clipped values than the bright shot.
        assertTrue( meanLevel( picture, 0, 40 ) > meanLevel( dark, 0, 40 ) + 3 );
        assertTrue( clipped( picture ) < clipped( bright ) );

        // EXIF and thumbnail are compared with the first, darker shot's JPEG.
        assertCarriesExifWithThumbnail( jpeg.data, shots.jpegs.get( 0 ) );
        assertEquals( hdr.getRenderingStepTotalCnt(), hdr.getCurrentRenderingStep() );
        assertEquals( 1f, hdr.getEstimatedRenderingProgress(), 0f );

        // Deregistering turns bracketing back to the single entry 0.
        camera.setFeature( null );
        assertEquals( List.of( 0 ), bracketing() );
    }

    @Test
    public void registrationNeedsExposureCompensationOnBothSidesOfZero() {
        // Each pair of limits leaves one side of zero empty, and either one must make registration
        // throw.
        for ( String[] limits : new String[][] { { "0", "6" }, { "-6", "0" } } ) {
            android.hardware.Camera.Parameters params = device.getParameters();
            params.set( "min-exposure-compensation", limits[0] );
            params.set( "max-exposure-compensation", limits[1] );
            device.setParameters( params );
            try {
                camera.setFeature( new HDR2() );
                fail();
            } catch ( FeatureNotSupportedException expected ) {
            }
        }
    }

    @Test
    public void optionsGiveTheBracketingOrderedAndClampedToTheHardware() {
        HDR2 hdr = new HDR2();
        // The range is given backwards. The expected -2 and 6 show it is sorted and the upper end
        // is clamped to the device maximum, and 0 comes last as the normal shot.
        hdr.getOptions().setExposureRange( 9, -2 );
        camera.setFeature( hdr );
        camera.takePicture( null, null, null, null );
        assertEquals( List.of( -2, 6, 0 ), bracketing() );

        FeatureCamera.Parameters params = camera.getParameters();
        // With compensation at 4 and a difference of 4, the range is 4 - 4 = 0 and 4 + 4 = 8,
        // clamped to 6. The normal shot stays at 4 and comes last.
        params.setExposureCompensation( 4 );
        camera.setParameters( params );
        hdr = new HDR2();
        hdr.getOptions().setExposureDifference( 4 );
        camera.setFeature( hdr );
        camera.takePicture( null, null, null, null );
        assertEquals( List.of( 0, 6, 4 ), bracketing() );
    }

    @Test
    public void aSecondCaptureWhileCapturingIsIgnored() throws Exception {
        Listener shots = new Listener();
        setHdr( shots );
        camera.takePicture( null, null, null, null );
        // This call comes while the first capture is under way, so it must be dropped: only three
        // indexes appear once the main looper has run.
        camera.takePicture( null, null, null, null );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( List.of( 0, 1, 2 ), shots.indexes );
    }

    @Test
    public void deregisteringDuringCaptureSwitchesBracketingOffAfterTheLastShot() {
        setHdr( new Listener() );
        camera.takePicture( null, null, null, null );
        // Deregistering mid-capture leaves three bracketing entries until the queued shots have
        // run. Only after idle does the list drop back to 0.
        camera.setFeature( null );
        assertEquals( 3, bracketing().size() );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( List.of( 0 ), bracketing() );
    }

    @Test
    public void theApplicationsJpegQualityHoldsForConsecutiveCaptures() throws Exception {
        FeatureCamera.Parameters params = camera.getParameters();
        params.setJpegQuality( 20 );
        camera.setParameters( params );
        setHdr( new Listener() );
        Picture first = new Picture(), second = new Picture();
        camera.takePicture( null, null, null, first );
        await( first.taken );
        camera.takePicture( null, null, null, second );
        await( second.taken );
        // The application's quality of 20 must still hold on the second capture, compared through
        // the JPEG quantization.
        assertArrayEquals( atQuality20( first.data ), quantization( second.data ) );
    }
}
