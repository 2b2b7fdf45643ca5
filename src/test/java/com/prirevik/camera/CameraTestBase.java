/*
 * Shared fixture for camera tests. Before each test it renders a 160x120 grey ramp to a temporary
 * PNG, points the scene property at it, opens the platform camera and attaches it to a
 * FeatureCameraImpl set to 160x120 pictures and 80x60 previews. Its helpers pump the main looper
 * until a latch opens, measure brightness and clipping, check EXIF and thumbnail, and extract
 * quantization tables so the quality of two JPEGs can be compared.
 */
package com.prirevik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import com.prirevik.device.ShadowDeviceCamera;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the device stand-in on a horizontal grey ramp scene and attaches it to a FeatureCameraImpl,
 * taking 160x120 pictures and 80x60 previews.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class CameraTestBase {
    protected android.hardware.Camera device;
    protected FeatureCameraImpl camera;

    @Before
    public void openCamera() throws Exception {
        Bitmap scene = Bitmap.createBitmap( 160, 120, Bitmap.Config.ARGB_8888 );
        for ( int x = 0; x < 160; x++ ) {
            for ( int y = 0; y < 120; y++ ) {
                // Integer ramp across the width: x=0 gives 0, x=80 gives 128 and x=159 gives 255,
                // identical in every row.
                int grey = x * 255 / 159;
                scene.setPixel( x, y, Color.rgb( grey, grey, grey ) );
            }
        }
        File file = File.createTempFile( "scene", ".png" );
        try ( FileOutputStream out = new FileOutputStream( file ) ) {
            scene.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.setProperty( "scene", file.getPath() );

        device = android.hardware.Camera.open();
        camera = new FeatureCameraImpl();
        camera.attachCamera( device );
        FeatureCamera.Parameters params = camera.getParameters();
        params.setPictureSize( 160, 120 );
        params.setPreviewSize( 80, 60 );
        // No feature is set yet, so these sizes reach the camera through the socket default.
        camera.setParameters( params );
    }

    protected ShadowDeviceCamera shadowDevice() {
        return Shadow.extract( device );
    }

    /** Runs the main looper, where the device delivers, until the latch opens. */
    protected static void await( CountDownLatch latch ) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        // Waits in 10 ms slices, idling the main looper between them so queued deliveries run on
        // this thread; after 60 s it stops and fails the test.
        while ( !latch.await( 10, TimeUnit.MILLISECONDS ) && System.currentTimeMillis() < deadline ) {
            shadowOf( Looper.getMainLooper() ).idle();
        }
        assertTrue( "timed out", latch.getCount() == 0 );
    }

    protected static Bitmap decode( byte[] jpeg ) {
        return BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
    }

    /** Mean green level of the columns from x0 to x1 (exclusive). */
    protected static float meanLevel( Bitmap bitmap, int x0, int x1 ) {
        long sum = 0;
        for ( int x = x0; x < x1; x++ ) {
            for ( int y = 0; y < bitmap.getHeight(); y++ ) {
                sum += Color.green( bitmap.getPixel( x, y ) );
            }
        }
        // Divides by the pixel count: columns 0 to 80 of a 120-row picture average 9600 pixels,
        // and equal bounds give NaN rather than an exception.
        return (float) sum / ( ( x1 - x0 ) * bitmap.getHeight() );
    }

    /** Pixels at 250 or more. */
    protected static int clipped( Bitmap bitmap ) {
        int count = 0;
        for ( int x = 0; x < bitmap.getWidth(); x++ ) {
            for ( int y = 0; y < bitmap.getHeight(); y++ ) {
                // On the source ramp this counts columns from 156, since 156*255/159 is 250,
                // giving 4 columns of 120 rows.
                count += Color.green( bitmap.getPixel( x, y ) ) >= 250 ? 1 : 0;
            }
        }
        return count;
    }

    /** The JPEG carries the first shot's EXIF and a 160x120 thumbnail, the size the features compute here. */
    protected static void assertCarriesExifWithThumbnail( byte[] jpeg, byte[] firstShot ) throws IOException {
        ExifInterface exif = new ExifInterface( new ByteArrayInputStream( jpeg ) );
        ExifInterface shot = new ExifInterface( new ByteArrayInputStream( firstShot ) );
        assertEquals( shot.getAttribute( ExifInterface.TAG_MAKE ), exif.getAttribute( ExifInterface.TAG_MAKE ) );
        assertEquals( shot.getAttribute( ExifInterface.TAG_MODEL ), exif.getAttribute( ExifInterface.TAG_MODEL ) );
        Bitmap thumbnail = decode( exif.getThumbnail() );
        assertEquals( 160, thumbnail.getWidth() );
        assertEquals( 120, thumbnail.getHeight() );
    }

    /** The JPEG's own quantization tables, which its quality sets; the EXIF thumbnail's are skipped. */
    protected static byte[] quantization( byte[] jpeg ) {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        // Walks JPEG segments from just after the two-byte start marker, stops at start-of-scan
        // (0xDA) and keeps each quantization segment (0xDB) whole. The EXIF thumbnail sits inside
        // a segment skipped as a unit, so its tables are not collected.
        for ( int pos = 2; ( jpeg[pos + 1] & 0xff ) != 0xda; ) {
            // Two marker bytes plus the big-endian length, which counts itself: a length of 0x0043
            // gives 2 + 67 = 69 bytes.
            int length = 2 + ( ( jpeg[pos + 2] & 0xff ) << 8 | ( jpeg[pos + 3] & 0xff ) );
            if ( ( jpeg[pos + 1] & 0xff ) == 0xdb ) {
                tables.write( jpeg, pos, length );
            }
            pos += length;
        }
        return tables.toByteArray();
    }

    /** The quantization tables of a JPEG at quality 20. */
    protected static byte[] atQuality20( byte[] jpeg ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encodes the decoded picture at quality 20, so comparing with quantization(jpeg) tells
        // whether jpeg was written at that quality.
        decode( jpeg ).compress( Bitmap.CompressFormat.JPEG, 20, out );
        return quantization( out.toByteArray() );
    }

    /** Records a feature listener's intermediate jpegs and their indices. */
    protected static class Shots {
        public final List<Integer> indexes = new ArrayList<Integer>();
        public final List<byte[]> jpegs = new ArrayList<byte[]>();

        /**
         * Synchronized so each call adds to both lists as one step from any thread; indexes.get(i)
         * always pairs with jpegs.get(i).
         */
        public synchronized void onIntermediateJpeg( byte[] data, int index ) {
            indexes.add( index );
            jpegs.add( data );
        }
    }

    /** Records what a PictureCallback received. */
    public static class Picture implements Camera.PictureCallback {
        public final CountDownLatch taken = new CountDownLatch( 1 );
        public byte[] data;
        public Camera camera;

        @Override
        public void onPictureTaken( byte[] data, Camera camera ) {
            // The fields are written before the latch opens, so a thread returning from await on
            // taken sees them.
            this.data = data;
            this.camera = camera;
            taken.countDown();
        }
    }
}
