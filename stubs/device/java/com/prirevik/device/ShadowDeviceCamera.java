/*
 * A stand-in for a camera device under Robolectric, written for this project's tests and example.
 * It is not a device: it extends Robolectric's ShadowCamera with the parameters a device reports,
 * pictures made from a scene file (exposure bracketing, bursts, ISO noise, EXIF), smooth zoom and
 * a way to raise a platform error. Register it with
 * shadows=com.prirevik.device.ShadowDeviceCamera in robolectric.properties.
 */
package com.prirevik.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    /** Keys a device reports that ShadowCamera lacks, as key=value;... */
    private static final String DEVICE_KEYS =
            "jpeg-quality=90;jpeg-thumbnail-width=160;jpeg-thumbnail-height=120;"
                    + "jpeg-thumbnail-quality=75;jpeg-thumbnail-size-values=160x120,0x0;"
                    + "zoom=0;max-zoom=10;zoom-ratios=100,120,140,160,180,200,220,240,260,280,300;"
                    + "zoom-supported=true;smooth-zoom-supported=true;focal-length=4.3;"
                    + "horizontal-view-angle=60;vertical-view-angle=47;"
                    + "iso-values=auto,100,200,400,800;iso=auto;max-burst-total-captures=8;"
                    + "max-burst-retroactive-captures=2;burst-interval-supported=true;"
                    + "exposure-bracketing-supported=true;zsl-values=off,on;cont-viewfinder-supported=true";

    @RealObject private Camera camera;
    private final Handler handler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Random random = new Random(1);
    private Camera.OnZoomChangeListener zoomListener;
    private Camera.ErrorCallback errorCallback;
    private int zoomRun; // bumped to cancel the smooth zoom under way
    private boolean zooming;

    /** The one Parameters kept for this camera (ShadowCamera's), with the device keys added once. */
    private Camera.Parameters stored() {
        Camera.Parameters p = super.getParameters();
        if (p.get("iso-values") == null) {
            p.unflatten(p.flatten() + ";" + DEVICE_KEYS);
        }
        return p;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        return Camera.getParametersCopy(stored());
    }

    @Implementation
    protected void setParameters(Camera.Parameters params) {
        // Every value is stored as given. The real Camera.setParameters throws a RuntimeException
        // when a value is invalid or unsupported, but this stub checks nothing.
        stored().unflatten(params.flatten());
    }

    @Implementation
    protected void takePicture(
            Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(
            Camera.ShutterCallback shutter,
            Camera.PictureCallback raw,
            Camera.PictureCallback postview,
            Camera.PictureCallback jpeg) {
        String path = System.getProperty("scene");
        if (path == null) {
            throw new IllegalStateException(
                    "ShadowDeviceCamera: set the system property 'scene' to an image file to take pictures");
        }
        // Read the bytes here: decodeFile fails in native graphics mode on Java 17 (FileDescriptor).
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException("ShadowDeviceCamera: cannot read scene " + path, e);
        }
        Bitmap scene = BitmapFactory.decodeByteArray(file, 0, file.length);
        if (scene == null) {
            throw new IllegalStateException("ShadowDeviceCamera: cannot decode scene " + path);
        }
        Camera.Parameters p = stored();
        String bracketing = p.get("exposure-bracketing");
        String[] indices = bracketing == null ? new String[0] : bracketing.split(",");
        int shots;
        if (indices.length > 1) {
            shots = indices.length;
        } else {
            String burst = p.get("burst-total-captures");
            shots = burst == null ? 1 : Integer.parseInt(burst);
            indices = new String[] {String.valueOf(p.getExposureCompensation())};
        }
        Camera.Size size = p.getPictureSize();
        Bitmap scaled = Bitmap.createScaledBitmap(scene, size.width, size.height, true);
        float step = p.getExposureCompensationStep();
        float sigma = noiseSigma(p);
        int quality = p.getJpegQuality();
        for (int i = 0; i < shots; i++) {
            float ev = Integer.parseInt(indices[Math.min(i, indices.length - 1)].trim()) * step;
            handler.post(
                    () -> {
                        if (shutter != null) shutter.onShutter();
                        if (raw != null) raw.onPictureTaken(null, camera);
                        if (postview != null) postview.onPictureTaken(null, camera);
                        if (jpeg != null) jpeg.onPictureTaken(shoot(scaled, ev, sigma, quality), camera);
                    });
        }
    }

    /** Noise amplitude: 2 at the lowest numeric ISO ("auto" counts as lowest), 20 at the highest. */
    private static float noiseSigma(Camera.Parameters p) {
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (String v : p.get("iso-values").split(",")) {
            if (!v.equals("auto")) {
                min = Math.min(min, Integer.parseInt(v));
                max = Math.max(max, Integer.parseInt(v));
            }
        }
        String iso = p.get("iso");
        int value = iso == null || iso.equals("auto") ? min : Integer.parseInt(iso);
        return 2f + 18f * (value - min) / Math.max(1, max - min);
    }

    private byte[] shoot(Bitmap scene, float ev, float sigma, int quality) {
        int w = scene.getWidth();
        int h = scene.getHeight();
        int[] px = new int[w * h];
        scene.getPixels(px, 0, w, 0, 0, w, h);
        double gain = Math.pow(2, ev);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = level(((c >> 16) & 0xff) * gain + random.nextGaussian() * sigma);
            int g = level(((c >> 8) & 0xff) * gain + random.nextGaussian() * sigma);
            int b = level((c & 0xff) * gain + random.nextGaussian() * sigma);
            px[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        Bitmap shot = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] jpeg = out.toByteArray();
        byte[] app1 = exif(ev);
        byte[] result = new byte[jpeg.length + app1.length];
        System.arraycopy(jpeg, 0, result, 0, 2); // SOI
        System.arraycopy(app1, 0, result, 2, app1.length);
        System.arraycopy(jpeg, 2, result, 2 + app1.length, jpeg.length - 2);
        return result;
    }

    private static int level(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * An EXIF APP1 segment: big-endian TIFF with IFD0 (Make, Model, Exif IFD pointer) and an Exif
     * IFD holding ExposureBiasValue.
     */
    private static byte[] exif(float ev) {
        byte[] make = "Robolectric\0".getBytes(StandardCharsets.US_ASCII);
        byte[] model = "ShadowDeviceCamera\0".getBytes(StandardCharsets.US_ASCII);
        int exifIfd = 8 + 2 + 3 * 12 + 4; // 50
        int bias = exifIfd + 2 + 12 + 4; // 68
        int makeAt = bias + 8;
        int modelAt = makeAt + make.length;
        int tiffLength = modelAt + model.length;
        ByteBuffer b = ByteBuffer.allocate(2 + 2 + 6 + tiffLength); // big-endian by default
        b.putShort((short) 0xffe1).putShort((short) (2 + 6 + tiffLength));
        b.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        b.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        b.putShort((short) 3);
        entry(b, 0x010f, 2, make.length, makeAt); // Make, ASCII
        entry(b, 0x0110, 2, model.length, modelAt); // Model, ASCII
        entry(b, 0x8769, 4, 1, exifIfd); // Exif IFD pointer, LONG
        b.putInt(0);
        b.putShort((short) 1);
        entry(b, 0x9204, 10, 1, bias); // ExposureBiasValue, SRATIONAL
        b.putInt(0);
        b.putInt(Math.round(ev * 100)).putInt(100);
        b.put(make).put(model);
        return b.array();
    }

    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
    }

    /** Takes the camera back after unlock, as reconnect does. */
    @Implementation
    protected void lock() {
        reconnect();
    }

    @Implementation
    protected void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
        zoomListener = listener;
    }

    @Implementation
    protected void startSmoothZoom(int value) {
        // The real startSmoothZoom throws IllegalArgumentException for an invalid zoom value. This
        // stub accepts any value and steps toward it one index per posted message.
        int run = ++zoomRun;
        zooming = true;
        handler.post(() -> zoomStep(value, run));
    }

    private void zoomStep(int target, int run) {
        if (run != zoomRun) return;
        Camera.Parameters p = stored();
        int zoom = p.getZoom() + Integer.signum(target - p.getZoom());
        p.setZoom(zoom);
        zooming = zoom != target;
        if (zoomListener != null) zoomListener.onZoomChange(zoom, !zooming, camera);
        if (zooming) handler.post(() -> zoomStep(target, run));
    }

    @Implementation
    protected void stopSmoothZoom() {
        if (!zooming) return;
        zoomRun++;
        zooming = false;
        int zoom = stored().getZoom();
        handler.post(
                () -> {
                    if (zoomListener != null) zoomListener.onZoomChange(zoom, true, camera);
                });
    }

    @Implementation
    protected void setErrorCallback(Camera.ErrorCallback callback) {
        errorCallback = callback;
    }

    /** Reports a platform error (a Camera.CAMERA_ERROR_* code) to the error callback. */
    public void fireError(int error) {
        if (errorCallback != null) errorCallback.onError(error, camera);
    }
}
