/*
 * Checks that FeatureCamera.Parameters values written through camera.setParameters reach the
 * platform parameters the device reports, and come back unchanged from a later
 * camera.getParameters. The first test covers picture and thumbnail sizes, quality, white balance,
 * exposure, GPS, custom keys, removal and flatten/unflatten. The second covers the extended
 * capture keys: zero shutter lag, burst, exposure bracketing, ISO and continuous viewfinder,
 * including their values before any change.
 */
package com.prirevik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirevik.base.Size;

import org.junit.Test;

import java.util.List;

public class FeatureCameraParametersTest extends CameraTestBase {

    @Test
    public void settingsRoundTripThroughThePlatformParameters() {
        FeatureCamera.Parameters params = camera.getParameters();
        params.setPictureSize( 320, 240 );
        params.setJpegThumbnailSize( 96, 72 );
        params.setJpegQuality( 77 );
        params.setWhiteBalance( Camera.Parameters.WHITE_BALANCE_DAYLIGHT );
        params.setExposureCompensation( -2 );
        params.setGpsLatitude( 59.5 );
        params.setGpsTimestamp( 1234 );
        params.set( "custom", 7 );
        params.set( "other", "x" );
        // "other" is removed before setParameters, so the platform must never see it, as the null
        // at the end of the platform checks shows.
        params.remove( "other" );
        camera.setParameters( params );

        // Reads the device's own parameters rather than the wrapper, so these checks prove the
        // values crossed to the platform under its keys, with latitude 59.5 stored as the string
        // "59.5".
        android.hardware.Camera.Parameters platform = device.getParameters();
        assertEquals( 320, platform.getPictureSize().width );
        assertEquals( 77, platform.getJpegQuality() );
        assertEquals( "daylight", platform.getWhiteBalance() );
        assertEquals( "59.5", platform.get( "gps-latitude" ) );
        assertNull( platform.get( "other" ) );

        // A new copy after setParameters shows that the getters parse back what the setters wrote:
        // width and height pairs as Size, -2 as a negative int, and the timestamp 1234 as the
        // string "1234".
        FeatureCamera.Parameters fresh = camera.getParameters();
        Size picture = fresh.getPictureSize();
        assertEquals( 240, picture.getHeight() );
        assertEquals( 72, fresh.getJpegThumbnailSize().getHeight() );
        assertEquals( -2, fresh.getExposureCompensation() );
        assertEquals( 7, fresh.getInt( "custom" ) );
        assertEquals( "1234", fresh.get( "gps-timestamp" ) );
        // removeGpsData acts on this copy only; it is checked here and never sent back to the
        // camera.
        fresh.removeGpsData();
        assertNull( fresh.get( "gps-latitude" ) );
        Size first = fresh.getSupportedPreviewSizes().get( 0 );
        assertEquals( platform.getSupportedPreviewSizes().get( 0 ).width, first.getWidth() );

        FeatureCamera.Parameters copy = camera.getParameters();
        // Unflattening fresh's string into another copy must give the same flatten output, and the
        // wrapped Android parameters must also carry custom=7 in their own text.
        copy.unflatten( fresh.flatten() );
        assertEquals( fresh.flatten(), copy.flatten() );
        assertTrue( copy.getAndroidParameters().flatten().contains( "custom=7" ) );
    }

    @Test
    public void extendedSettingsAreStoredWhereTheDeviceReadsThem() {
        FeatureCamera.Parameters params = camera.getParameters();
        // The device must report all four extended capabilities, a burst limit above 1 and a
        // retroactive limit above 0. Before any change the values default to one capture, no
        // bracketing and zero shutter lag off.
        assertTrue( params.isZeroShutterLagSupported() && params.isBurstIntervalSupported()
                && params.isExposureBracketingSupported() && params.isContViewfinderSupported() );
        assertTrue( params.getMaxBurstTotalCaptures() > 1 );
        assertTrue( params.getMaxBurstRetroactiveCaptures() > 0 );
        assertEquals( 1, params.getBurstTotalCaptures() );
        assertTrue( params.getExposureBracketing().isEmpty() );
        assertFalse( params.getZeroShutterLag() );

        params.setZeroShutterLag( true );
        params.setBurstTotalCaptures( 3 );
        params.setBurstRetroactiveCaptures( 1 );
        params.setBurstCaptureInterval( 50 );
        params.setExposureBracketing( -3, 3, 0 );
        // The supported ISO values come as one comma-separated string, and isos[1] needs at least
        // two entries.
        String[] isos = params.getSupportedIso().split( "," );
        params.setIso( isos[1] );
        params.setContViewfinder( true );
        camera.setParameters( params );

        FeatureCamera.Parameters fresh = camera.getParameters();
        assertTrue( fresh.getZeroShutterLag() );
        assertEquals( 3, fresh.getBurstTotalCaptures() );
        assertEquals( 1, fresh.getBurstRetroactiveCaptures() );
        assertEquals( 50, fresh.getBurstCaptureInterval() );
        assertEquals( List.of( -3, 3, 0 ), fresh.getExposureBracketing() );
        assertEquals( isos[1], fresh.getIso() );
        assertTrue( fresh.getContViewfinder() );
        // The list -3, 3, 0 is kept in this order and stored under "exposure-bracketing" as
        // "-3,3,0", the key the device reads.
        assertEquals( "-3,3,0", device.getParameters().get( "exposure-bracketing" ) );
    }
}
