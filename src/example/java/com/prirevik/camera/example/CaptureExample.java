/*
 * Takes one picture through a FeatureCameraImpl attached to the platform camera, optionally with
 * HDR2 or LowLight set, and writes the final JPEG to a file. The shutter and postview callbacks
 * only print. The jpeg callback stores the bytes and opens a latch. The test pumps the main looper
 * until that latch opens or the deadline passes, then releases the camera and writes what was
 * stored.
 */
package com.prirevik.camera.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prirevik.camera.Camera;
import com.prirevik.camera.FeatureCamera;
import com.prirevik.camera.FeatureCameraImpl;
import com.prirevik.camera.hdr2.HDR2;
import com.prirevik.camera.lowlight.LowLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * How an app uses the library, with Robolectric as its host and the camera-device stand-in as
 * its camera: -Dscene names the scene the device sees, -Dfeature is hdr2, lowlight or none, and
 * -Dout names the JPEG file to write.
 */
@RunWith( RobolectricTestRunner.class )
public class CaptureExample {

    @Test
    public void capture() throws Exception {
        FeatureCamera camera = new FeatureCameraImpl();
        camera.attachCamera( android.hardware.Camera.open() );

        // Any value other than hdr2 or lowlight, including the default none, leaves no feature
        // set, so takePicture takes the camera's default capture path.
        String feature = System.getProperty( "feature", "none" );
        if ( feature.equals( "hdr2" ) ) {
            camera.setFeature( new HDR2() );
        } else if ( feature.equals( "lowlight" ) ) {
            camera.setFeature( new LowLight() );
        }

        // A one-element array because the anonymous callback can only capture effectively final
        // locals; it writes the JPEG back into slot zero for the code after the wait.
        final byte[][] jpeg = new byte[1][];
        final CountDownLatch done = new CountDownLatch( 1 );
        camera.takePicture( new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                System.out.println( "shutter" );
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken( byte[] data, Camera cam ) {
                System.out.println( "postview: " + ( data == null ? "null" : data.length + " bytes" ) );
            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken( byte[] data, Camera cam ) {
                System.out.println( "jpeg: " + ( data == null ? "null" : data.length + " bytes" ) );
                jpeg[0] = data;
                done.countDown();
            }
        } );

        // The device delivers its shots on the main looper; the features render on their own threads.
        long deadline = System.currentTimeMillis() + 120000;
        while ( !done.await( 20, TimeUnit.MILLISECONDS ) && System.currentTimeMillis() < deadline ) {
            shadowOf( Looper.getMainLooper() ).idle();
        }
        camera.release();

        // The output name defaults to capture.jpg, resolved against the working directory, and the
        // file is written only after the camera has been released.
        String out = System.getProperty( "out", "capture.jpg" );
        try ( FileOutputStream file = new FileOutputStream( out ) ) {
            file.write( jpeg[0] );
        }
        System.out.println( "wrote " + out );
    }
}
