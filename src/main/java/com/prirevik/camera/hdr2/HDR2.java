/*
 * Takes one HDR photo per takePicture request by shooting three exposure-bracketed JPEGs and
 * fusing the first two received into a postview and a final JPEG with EXIF and a thumbnail.
 * registerCamera reads the camera's exposure limits. onTakePicture records the preview, JPEG and
 * exposure settings, and startCapturing sets up bracketing and triggers the shot with internal
 * callbacks. Each capture gets a fresh JpegCallbackHandler that counts incoming JPEGs, decodes two
 * of them on worker threads and posts a generator runnable. Two semaphores order the threads: one
 * counts finished decodes for the generator, the other holds application callbacks until the third
 * JPEG has arrived. The state moves READY, CAPTURING, FINISHED; abort and deregisterCamera expire
 * the active handler and stop both threads, and rendering progress is shared through
 * FeatureRenderingProgress.
 */
package com.prirevik.camera.hdr2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.camera.Camera;
import com.prirevik.camera.Feature;
import com.prirevik.camera.FeatureCamera;
import com.prirevik.camera.FeatureNotSupportedException;
import com.prirevik.camera.FeatureRenderingProgress;
import com.prirevik.camera.utils.Translators;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.ImageDecoder;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.encoder.ImageEncoder;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.stream.BufferStream;
import com.prirevik.stream.Stream;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Feature class for enabling HDR functionality in the application camera.
 */
public class HDR2 implements Feature, FeatureRenderingProgress.ProgressIndicator {
    private static final String TAG = "PrirevikCameraFramework";
    /**
     * Default EXIF thumbnail height, paired with a width of 160 both here and in clean(); each
     * capture replaces the pair with the camera's own thumbnail size.
     */
    private static final int EXIF_THUMBNAIL_HEIGHT = 120;
    /**
     * Default quality of the final JPEG, used until the camera reports a quality other than 100;
     * it is passed to the encoder divided by 100, so 95 becomes 0.95.
     */
    private static final int JPEG_QUALITY = 95;
    /**
     * Default thumbnail quality; each capture overwrites it with the camera's thumbnail quality,
     * and clean() restores it.
     */
    private static final int THUMBNAIL_QUALITY = 60;

    /**
     * The default EV step used to derive the exposure difference for the exposure bracketing.
     */
    public static final float DEFAULT_EV_STEP = 0.5f;

    /**
     * Number of bracketed shots per capture (low, high and current exposure); it seeds the handler
     * countdown and marks when the state becomes FINISHED.
     */
    private static final int TOTAL_IMAGES = 3;
    /**
     * Number of shots that are buffered, decoded and fused; only the first two JPEGs received are
     * kept, and the generator waits for this many decode permits.
     */
    private static final int HDR_IMAGE_CNT = 2;
    /**
     * The Enum HDRStates.
     * READY : Initial state.
     * CAPTURING : Taking pictures.
     * FINISHED : Finished. This state will eventually proceed to Ready.
     */
    private static enum HDRStates {
        READY, CAPTURING, FINISHED
    }

    /**
     * Relative workload of the four rendering steps in the order the code advances them: second
     * source decode, HDR source setup, HDR render, and JPEG encode with EXIF; the weights add up
     * to 1.0.
     */
    private static final float [] mRenderingStepWorkloadHints = { 0.15f, 0.11f, 0.52f, 0.22f };

    /**
     * Progress tracker written by the decoder thread and the generator, and read by the
     * ProgressIndicator methods at the end of the class.
     */
    private FeatureRenderingProgress mRenderingProgress = new FeatureRenderingProgress(mRenderingStepWorkloadHints);
    /**
     * Listener for the capture in progress; startCapturing copies the application listener into it
     * and abort() clears it, so intermediate events stop once a capture is aborted.
     */
    private HDR2Listener mHDR2Listener = null;
    /**
     * Listener supplied by the application; it becomes active only when a capture starts.
     */
    private HDR2Listener mApplicationHDR2Listener = null;
    /**
     * Template methods for adding the callbacks for HDR lifecycle events.
     *
     */
    public interface HDR2Listener {
        /**
         * This method will be called when an intermediate shutter happens.
         */
        public void onIntermediateShutter(int index);

        /**
         * This method will be called when the postview callback arrives.
         *
         * @param jpegbytes
         *            The postview bytes
         * @param index
         *            The callback index
         */
        public void onIntermediatePostview(byte[] jpegbytes, int index);

        /**
         * This method will be called when the jpeg callback arrived.
         *
         * @param jpegbytes
         *            The jpegbytes
         * @param index
         *            The callback index
         */
        public void onIntermediateJpeg(byte[] jpegbytes, int index);
    }

    /**
     * A class for tweaking the Exposure Bracketing parameters.
     */
    public class HDROptions {
        /**
         * Sets the Exposure Difference.
         * @param ev
         */
        public void setExposureDifference(int ev) {
            // A nonzero difference clears the explicit range, because startCapturing uses the
            // range whenever its bounds differ.
            mExposureDiff = ev;
            if (ev != 0) {
                mExposureLow = 0;
                mExposureHigh = 0;
            }
        }

        /**
         * Sets the Exposure Range
         * @param low
         * @param high
         */
        public void setExposureRange(int low, int high) {
            // Bounds are stored in ascending order, so setExposureRange(3, -2) stores -2 to 3.
            if (low > high) {
                mExposureLow = high;
                mExposureHigh = low;
            } else if (low < high) {
                mExposureLow = low;
                mExposureHigh = high;
            } else {
                // Equal bounds are stored as 0 and 0, which means no explicit range is set.
                mExposureLow = 0;
                mExposureHigh = 0;
            }
            // A real range disables the difference; equal bounds leave any earlier difference in
            // force.
            if (low != high) {
                mExposureDiff = 0;
            }
        }

        /**
         * @return the Exposure difference
         */
        public int getExposureDifference() {
            return mExposureDiff;
        }
    }

    /**
     * Camera set by registerCamera and cleared by deregisterCamera; finalize() uses a non-null
     * value to tell that the feature is still registered.
     */
    private FeatureCamera mCamera;
    /**
     * Socket that carries this feature's calls on to the camera, including the real takePicture.
     */
    private Feature.FeatureSocket mSocket;
    private HDROptions mHDROptions;
    private HDR2FeatureImplementation mFeatureImplementation;
    private HDRStates mState;
    private int mCapturedImages; // how many images have been generated so far
    /**
     * Size of one exposure compensation unit in EV; all of the following exposure fields count
     * units, not EV.
     */
    private float mExposureCompensationStep;
    /**
     * Lowest compensation the hardware allows; registerCamera requires it to be below 0.
     */
    private int mMinExposureCompensation;
    /**
     * Highest compensation the hardware allows; registerCamera requires it to be above 0.
     */
    private int mMaxExposureCompensation;
    /**
     * Compensation in effect when the shot is taken, read again on each onTakePicture; it is the
     * middle shot of the bracket.
     */
    private int mCurrentExposureCompensation;
    // the actual Exposure difference between exposure bracketing
    private int mExposureDiff = 0;
    /**
     * Explicit lower bound in compensation units; when it equals mExposureHigh, no range is set.
     */
    private int mExposureLow = 0;
    private int mExposureHigh = 0;
    /**
     * Picture size read at registration; the EXIF thumbnail takes its aspect ratio from it.
     */
    private Size mDims;
    /**
     * Preview size and format read per capture; the HDR postview is rendered into an image of this
     * size and format.
     */
    private Size mPreviewDimensions;
    private Image.Config mPreviewConfig;
    /**
     * Worker thread, created on the first capture that needs decoding and reused until
     * deregisterCamera; it runs the GC request, the second decode and the HDR generator in posting
     * order.
     */
    private HandlerThread mWorkerThread = null;
    private Handler mHandler = null;
    /**
     * Thread that delivers all application callbacks; it is created when the second JPEG of a
     * capture arrives and is stopped in deregisterCamera.
     */
    private HandlerThread mAppCallbackThread = null;
    private Handler mAppCallbackHandler = null;
    private ShutterCallbackHandler mShutterCallbackHandler = new ShutterCallbackHandler();
    private PostviewCallbackHandler mPostviewCallbackHandler = new PostviewCallbackHandler();
    /**
     * Handler for the capture in progress; it is replaced by each startCapturing and expired and
     * dropped by abort().
     */
    private JpegCallbackHandler mJpegCallbackHandler = null;
    /**
     * Quality of the final HDR JPEG; it keeps its value across clean() so the forced 100 is not
     * recorded.
     */
    private int mJpegQuality = JPEG_QUALITY;
    private int mJpegThumbnailQuality = THUMBNAIL_QUALITY;
    private Size mJpegThumbnailSize = new Size(160, EXIF_THUMBNAIL_HEIGHT);

    /**
     * Creates a new instance.
     */
    public HDR2() {
        // clean() starts the feature in READY with no images counted.
        mHDROptions = new HDROptions();
        mFeatureImplementation = new HDR2FeatureImplementation();
        clean();
    }

    /**
     * If the camera is still registered when collected, detaches it and runs the normal
     * deregistration, which expires the handler and stops both threads.
     */
    @Override
    protected void finalize() {
        if (mCamera != null) {
            // unregister this feature and the callbacks
            mCamera.detachCamera();
            mFeatureImplementation.deregisterCamera();
        }
    }

    /**
     * @return
     *      options to tweak
     */
    public HDROptions getOptions() {
        return mHDROptions;
    }

    /**
     * Sets the HDR2 listener instance.
     *
     * @param listener
     */
    public void setListener(HDR2Listener listener) {
        // The active listener changes right away only while a capture already has one; otherwise
        // the new listener takes effect at the next startCapturing.
        mApplicationHDR2Listener = listener;
        if (mHDR2Listener != null) {
            mHDR2Listener = mApplicationHDR2Listener;
        }
    }

    @Override
    public FeatureImplementation getFeatureImplementation() {
        return mFeatureImplementation;
    }

    /**
     * Resets per-capture state and thumbnail settings. The saved jpeg quality is kept, since the
     * camera reports the forced 100 on the next capture, and so are exposure options and hardware
     * limits.
     */
    private void clean() {
        mState = HDRStates.READY;
        mCapturedImages = 0;
        mJpegThumbnailQuality = THUMBNAIL_QUALITY;
        mJpegThumbnailSize.setWidth(160);
        mJpegThumbnailSize.setHeight(EXIF_THUMBNAIL_HEIGHT);
    }

    /**
     * Works out the bracket bounds, sets up the camera, arms a new JpegCallbackHandler with the
     * application callbacks, starts the shot and makes sure the worker thread exists.
     */
    private void startCapturing(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {

        // an explicit exposure range takes precedence over the exposure difference
        int minExposure = mMinExposureCompensation;
        int maxExposure = mMaxExposureCompensation;
        // Example with hardware limits -12 and 12: a range of -2 to 20 gives bounds of -2 and 12.
        if (mExposureLow != mExposureHigh) {
            minExposure = Math.max(mMinExposureCompensation, mExposureLow);
            maxExposure = Math.min(mMaxExposureCompensation, mExposureHigh);
        } else {
            // With no range the bracket is centered on the current compensation and clamped; with
            // current 11 and difference 3 the bounds become 8 and 12, so the two sides need not be
            // equal.
            minExposure = Math.max(mMinExposureCompensation, mCurrentExposureCompensation - mExposureDiff);
            maxExposure = Math.min(mMaxExposureCompensation, mCurrentExposureCompensation + mExposureDiff);
        }

        FeatureCamera.Parameters params = mCamera.getParameters();
        // Source shots are taken at quality 100; onTakePicture ignores a reported 100 so the
        // user's quality still applies to the final JPEG.
        params.setJpegQuality(100);
        // The center shot uses the compensation read in onTakePicture.
        params.setExposureCompensation(mCurrentExposureCompensation);

        // total shots is 3: low, high and the current exposure
        params.setExposureBracketing(minExposure, maxExposure, mCurrentExposureCompensation);
        // Parameters must be applied before doTakePicture below so the hardware shoots the
        // bracket.
        mCamera.setParameters(params);

        Log.d(TAG, "set exposure bracketing : " + minExposure + ", " + maxExposure + ", " + mCurrentExposureCompensation);

        // The listener is captured for this shot, so a later setListener call affects this capture
        // only if it is non-null.
        mHDR2Listener = mApplicationHDR2Listener;
        mState = HDRStates.CAPTURING;
        // Progress starts over for each capture; the second JPEG later calls begin() to start the
        // overall timer.
        mRenderingProgress.reset();
        // A new handler per capture keeps an expired handler separate: it can still count down the
        // late JPEGs of its own capture and then restore the camera.
        mJpegCallbackHandler = new JpegCallbackHandler(mCamera);
        // Countdown starts at three, one per bracketed shot.
        mJpegCallbackHandler.setup(TOTAL_IMAGES, shutter, raw, postview, jpeg);
        // The hardware receives no raw callback; an application raw callback is later run from the
        // handler with null data.
        mSocket.doTakePicture(mShutterCallbackHandler, null, mPostviewCallbackHandler,
                mJpegCallbackHandler);

        // Decoding and fusing happen only when the application wants a postview or a JPEG, so only
        // then is the worker thread needed.
        if (postview != null || jpeg != null) {
            // Created once and kept across captures; deregisterCamera quits it and sets the field
            // back to null.
            if (mWorkerThread == null) {
                mWorkerThread = new HandlerThread("HDRThread");
                // we use higher thread priority for worker that does JPEG
                // decode.
                mWorkerThread.setPriority(mWorkerThread.getThreadGroup().getMaxPriority());
                mWorkerThread.start();
                // The handler is tied to the worker's looper, so everything posted to it runs one
                // at a time in posting order.
                mHandler = new Handler(mWorkerThread.getLooper());
            }
            Runnable doGc = new Runnable() {
                @Override
                public void run() {
                    // free as much memory as possible
                    System.gc();
                }
            };
            // The GC request is posted before any decode or generator runnable, so it runs on the
            // worker ahead of them.
            mHandler.post(doGc);
        }
    }

    /**
     * Turns bracketing off on the given camera. Failures are only logged, and nothing happens
     * without a camera.
     */
    private void restoreCameraSettings(FeatureCamera camera) {
        // No camera means nothing to restore, for example after deregisterCamera has cleared it.
        if (camera == null) {
            return;
        }

        try {
            FeatureCamera.Parameters params = camera.getParameters();
            // The single-argument overload is used here to switch bracketing off.
            params.setExposureBracketing(0);
            camera.setParameters(params);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the capture in progress: intermediate events are silenced and the handler is expired.
     * The camera is restored here only when no capture is in progress; otherwise the expired
     * handler restores it when its last JPEG arrives.
     */
    private void abort() {
        mHDR2Listener = null;
        if (mJpegCallbackHandler != null) {
            // reset the appcallback and wait till all jpegs get to onPictureTaken
            mJpegCallbackHandler.setExpired(true);
            // Dropping the reference leaves the expired handler reachable only through the socket,
            // which still delivers the capture's remaining JPEGs to it.
            mJpegCallbackHandler = null;
        }
        // restore HAL settings
        if (mState != HDRStates.CAPTURING) restoreCameraSettings(mCamera);
    }

    /**
     * Hooks this feature into the camera: registration reads the exposure limits, most calls go
     * straight to the socket, and only takePicture is intercepted to start a bracketed HDR
     * capture.
     */
    private class HDR2FeatureImplementation implements FeatureImplementation {

        @Override
        public void registerCamera(FeatureCamera camera, FeatureSocket socket) throws FeatureNotSupportedException {
            // Both must be set before clean() and the parameter reads below, since later calls
            // rely on them.
            mCamera = camera;
            mSocket = socket;
            clean();

            final Camera.Parameters parameters = mCamera.getParameters();
            // Limits are stored in compensation units and are used as hard clamps for every
            // bracket.
            mMinExposureCompensation = parameters.getMinExposureCompensation();
            mMaxExposureCompensation = parameters.getMaxExposureCompensation();
            mCurrentExposureCompensation = parameters.getExposureCompensation();
            Log.d(TAG, "ExposureCompensation interval: " + mMinExposureCompensation + " to " +
                    mMaxExposureCompensation);

            // for HDR to work, the exposure range must extend below and above 0
            if (mMinExposureCompensation >= 0 || mMaxExposureCompensation <= 0) {
                // Example: hardware limits of 0 to 12 are rejected because no darker shot is
                // possible.
                throw new FeatureNotSupportedException("Camera hardware does not support changing exposure.");
            }

            // The step is needed to turn the default half-EV difference into units.
            mExposureCompensationStep = parameters.getExposureCompensationStep();
            Log.d(TAG, "Exposure step: " + parameters.getExposureCompensationStep());

            mDims = parameters.getPictureSize();
            // select a  EV-step
            final int defaultExposureDiff = Math.round(DEFAULT_EV_STEP / mExposureCompensationStep);
            // The default applies only if neither a difference nor a range was set. A step of 1/6
            // EV gives round(0.5 / 0.1667) = 3 units, and a step of 1/3 EV gives round(1.5) = 2.
            if (mExposureDiff == 0 && mExposureLow == mExposureHigh) {
                mExposureDiff = defaultExposureDiff;
            }
        }

        @Override
        public void deregisterCamera() {
            // abort() runs first so the active handler is expired while mCamera still points at
            // the camera it may need to restore.
            abort();
            mCamera = null;
            mSocket = null;

            // clean up worker thread
            if (mWorkerThread != null) {
                // The fields are cleared before quitting, so a new capture will create a fresh
                // thread. quit() drops queued messages, and interrupt() wakes a runnable blocked
                // in a semaphore wait, which then catches the exception and returns.
                HandlerThread curthread = mWorkerThread;
                mWorkerThread = null;
                mHandler = null;
                curthread.quit();
                curthread.interrupt();
            }

            // clean up AppCallback thread
            if (mAppCallbackThread != null) {
                // Same shutdown for the callback thread; a waitAllJpegReceived blocked in acquire
                // is released by the interrupt or by the permit from setExpired.
                HandlerThread curthread = mAppCallbackThread;
                mAppCallbackThread = null;
                mAppCallbackHandler = null;
                curthread.quit();
                curthread.interrupt();
            }
        }

        @Override
        public void onAutoFocus(Camera.AutoFocusCallback cbk) {
            // Pass-through call; this feature does not change focus handling.
            mSocket.doAutoFocus(cbk);
        }

        @Override
        public void onCancelAutoFocus() {
            mSocket.doCancelAutoFocus();
        }

        @Override
        public void onSetParameters(Camera.Parameters parameters) {
            // Parameters from the application go to the camera unchanged, so the next
            // onTakePicture reads whatever they set.
            mSocket.doSetParameters(parameters);
        }

        @Override
        public void onStartSmoothZoom(int value) {
            mSocket.doStartSmoothZoom(value);
        }

        @Override
        public void onStopSmoothZoom() {
            mSocket.doStopSmoothZoom();
        }

        @Override
        public void onTakePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            Log.d(TAG, "HDR: onTakePicture");
            // Only READY and FINISHED start a capture; any request while CAPTURING is dropped.
            switch (mState) {
            case FINISHED:
                // No break here: a finished capture is reset and then falls through into the READY
                // path.
                clean();
            case READY:
                Camera.Parameters params = mCamera.getParameters();
                // Preview size and format are recorded so the postview matches what the preview
                // shows.
                mPreviewDimensions = params.getPreviewSize();
                int previewFormat = params.getPreviewFormat();
                mPreviewConfig = Translators.translateToPrirevikImageConfig(previewFormat);

                int jpegQuality = params.getJpegQuality();
                // 100 is the quality forced while capturing; keep the previous quality then.
                if (jpegQuality != 100 && mJpegQuality != jpegQuality) {
                    mJpegQuality = jpegQuality;
                }
                // Thumbnail quality and size come from the camera at each capture and are used for
                // the EXIF thumbnail.
                mJpegThumbnailQuality = params.getJpegThumbnailQuality();
                mJpegThumbnailSize = params.getJpegThumbnailSize();

                // Read per capture, so compensation set by the application between shots moves the
                // bracket center.
                mCurrentExposureCompensation = params.getExposureCompensation();

                startCapturing(shutter, raw, postview, jpeg);
                break;
            default:
                // already shooting shots, drop this
                break;
            }
        }
    }

    private class ShutterCallbackHandler implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
            // The index counts JPEGs received so far, so it is the index of the shot whose JPEG
            // has not yet arrived.
            if (mHDR2Listener != null) {
                mHDR2Listener.onIntermediateShutter(mCapturedImages);
            }
        }
    }

    private class PostviewCallbackHandler implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Raw postview bytes from the hardware are forwarded only to the intermediate
            // listener; the application postview gets the HDR result instead.
            if (mHDR2Listener != null) {
                mHDR2Listener.onIntermediatePostview(data, mCapturedImages);
            }
        }
    }

    /**
     * This class handles the shots that arrives from the camera.
     */
    private class JpegCallbackHandler implements Camera.PictureCallback {
        /**
         * The handler keeps its own camera reference, so after deregistration clears the outer
         * field it can still turn bracketing off on that camera.
         */
        private final FeatureCamera mCamera;
        /**
         * JPEG bytes of the first two shots, filled on the camera callback thread; the generator
         * reads them for EXIF or for fallback decoding, then clears them.
         */
        private Vector<Buffer> mSrcBuffers = new Vector<Buffer>(HDR_IMAGE_CNT);
        /**
         * Decoded YUV sources added by two different threads, so adds are synchronized; they
         * appear in the order the decodes finish, which need not match the order of capture.
         */
        private Vector<Image> mSrcImages = new Vector<Image>(HDR_IMAGE_CNT);
        private Camera.ShutterCallback mApplicationShutterCallback = null;
        private Camera.PictureCallback mApplicationRawCallback = null;
        private Camera.PictureCallback mApplicationPostviewCallback = null;
        private Camera.PictureCallback mApplicationJpegCallback = null;
        // total = 3 shots
        private int mCaptureCountdown = 0;
        /**
         * Gets one permit per finished decode, whether it succeeded or failed, and two more on
         * expiry; the generator takes two at once.
         */
        private Semaphore mCapturedCnt = new Semaphore(0);
        /**
         * Checked at the start of every posted runnable so expired work ends without calling the
         * application.
         */
        private boolean isExpired = false;
        /**
         * One permit is released when the third JPEG arrives or on expiry; waitAllJpegReceived
         * takes it, holding the callback thread so the callbacks posted after it stay queued.
         */
        private Semaphore mCanAppCallback = new Semaphore(0);

        /**
         * Delivers one application picture callback on the callback thread, skipping it if the
         * handler expired in the meantime. Exceptions from application code are caught so the
         * looper keeps running.
         */
        private class AppCallbackRunnable implements Runnable {
            private byte[] mAppData = null;
            private FeatureCamera mAppCamera = null;
            private Camera.PictureCallback mAppDataCallback = null;

            public AppCallbackRunnable(Camera.PictureCallback appDataCallback, byte[] appData, FeatureCamera appCamera) {
                mAppData = appData;
                mAppCamera = appCamera;
                mAppDataCallback = appDataCallback;
            }

            @Override
            public void run() {
                if (isExpired) {
                    return;
                }
                if (mAppDataCallback != null) {
                    try{
                        mAppDataCallback.onPictureTaken(mAppData, mAppCamera);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        /**
         * Decodes one source JPEG into a YUV_420P image and adds it to mSrcImages; the progress
         * variant is used for the second shot so its time feeds the speed estimate.
         */
        private class JpegDecoderRunnable implements Runnable {
            private int mJpegIndex = -1;
            private Buffer mSrcJpegBuffer = null;
            private boolean mShouldUpdateProgress = false;

            public JpegDecoderRunnable(Buffer jpegBuffer, int jpegIndex) {
                mSrcJpegBuffer = jpegBuffer;
                mJpegIndex = jpegIndex;
            }

            public JpegDecoderRunnable(Buffer jpegBuffer, int jpegIndex, boolean shouldUpdateProgress) {
                mSrcJpegBuffer = jpegBuffer;
                mJpegIndex = jpegIndex;
                mShouldUpdateProgress = shouldUpdateProgress;
            }

            @Override
            public void run() {
                // Returning here releases no permit; setExpired has already released enough for
                // the generator.
                if (isExpired) {
                    return;
                }

                if (mShouldUpdateProgress) {
                    // Starts timing the current step, which is the first one after begin().
                    mRenderingProgress.startStep(mRenderingProgress.getCurrentStep(), System.currentTimeMillis());
                }
                try {
                    long renderTimeStart = System.currentTimeMillis();
                    // Decode pipeline: a stream over the JPEG buffer feeds a JpegDecoder, whose
                    // session is rendered into an image of the decoder's dimensions; each iterator
                    // is stepped once before its result is used.
                    Stream stream = new BufferStream(mSrcJpegBuffer, 0);
                    Iterator decoderIterator = JpegDecoder.create(stream);
                    decoderIterator.step(0);
                    Decoder decoder = (Decoder) decoderIterator.getObject();
                    Session session = new Session(decoder);
                    Image srcImage = new Image(session.getDecoder().getDimensions(),
                            Image.Config.YUV_420P);
                    Iterator it = session.render(new ImageEncoder(srcImage));
                    it.step(0);
                    // Lock needed because the first and second decodes run on different threads.
                    synchronized(mSrcImages) {
                        mSrcImages.add(srcImage);
                    }
                    final long elapsedTime = System.currentTimeMillis() - renderTimeStart;
                    if (mShouldUpdateProgress) {
                        mRenderingProgress.updateEstimatedSpeed(
                                mRenderingProgress.getCurrentStepWorkloadHint(), elapsedTime);
                    }
                    Log.d(TAG, "HDR source jpeg decoded : " + mJpegIndex + " in "
                            + elapsedTime + "ms");
                } catch (Exception e) {
                    Log.d(TAG, "HDR source jpeg decoding failed : " + mJpegIndex);
                    e.printStackTrace();
                }
                // Released even after failure, so the generator is not left waiting for a decode
                // that will never finish.
                mCapturedCnt.release(1);

                if (mShouldUpdateProgress) {
                    // Moves progress to the next step once the second decode is done.
                    mRenderingProgress.endStep(mRenderingProgress.getCurrentStep() + 1);
                }
            }
        }

        public JpegCallbackHandler(FeatureCamera camera) {
            mCamera = camera;
        }

        /**
         * Must be called before the first JPEG arrives; the countdown and all four application
         * callbacks are fixed for this capture.
         */
        public void setup(int totalCaptureCnt, Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            mCaptureCountdown = totalCaptureCnt;
            mApplicationShutterCallback = shutter;
            mApplicationRawCallback = raw;
            mApplicationPostviewCallback = postview;
            mApplicationJpegCallback = jpeg;
        }

        /**
         * Marks this handler as expired: all application callbacks are muted and
         * waiting threads are released. The remaining jpegs are still received
         * and dropped in onPictureTaken().
         */
        public void setExpired(boolean expired) {
            // Once set, it is never cleared in this code, so a handler cannot be reused after
            // expiry.
            isExpired = expired;
            if (isExpired) {
                mApplicationShutterCallback = null;
                mApplicationRawCallback = null;
                mApplicationPostviewCallback = null;
                mApplicationJpegCallback = null;

                // we need to release for
                // 1. The app callback thread may already wait on mCanAppCallback
                // 2. The HDR generator may wait for the two decoded jpegs
                mCanAppCallback.release();
                // These permits match the HDR_IMAGE_CNT the generator acquires in one call. The
                // single mCanAppCallback permit wakes the one waiting runnable.
                mCapturedCnt.release(HDR_IMAGE_CNT);
                // After this point, JPEGs that are still on their way only count down in
                // onPictureTaken.
                Log.d(TAG, "All appcallback are expired!!");
            }
        }

        /**
         * Expiry on collection releases any thread still waiting on this handler's semaphores.
         */
        @Override
        protected void finalize() {
            setExpired(true);
        }

        @Override
        public void onPictureTaken(byte[] jpegbytes, Camera camera) {
            // Counted before the expiry check so an expired handler still knows when its third
            // JPEG arrives.
            --mCaptureCountdown;
            if (isExpired) {
                // Restore the HAL settings when the final jpeg is received
                if (mCaptureCountdown <= 0) restoreCameraSettings(mCamera);
                return;
            }
            // Internal state. We need to decode the jpegs
            if ((mApplicationPostviewCallback != null || mApplicationJpegCallback != null)
                    && mSrcBuffers.size() < HDR_IMAGE_CNT) {
                // Only the first two JPEGs are buffered, and only when a postview or a JPEG is
                // wanted; the third shot is passed to the listener only.
                mSrcBuffers.add(new Buffer(jpegbytes));
                // Index is 0 for the first JPEG and 1 for the second.
                final int jpegIndex = mSrcBuffers.size() - 1;
                // the first jpeg is decoded on a separate thread
                try {
                    // The first decode gets its own thread at the worker group's top priority, so
                    // it can run in parallel with the worker. Any failure, such as a missing
                    // worker thread, is logged and the capture continues.
                    if (jpegIndex == 0) {
                        Thread firstDecoderThread = new Thread(mWorkerThread.getThreadGroup(),
                                new JpegDecoderRunnable(mSrcBuffers.get(jpegIndex), jpegIndex), "HDRThread0");
                        firstDecoderThread.setPriority(mWorkerThread.getThreadGroup().getMaxPriority());
                        firstDecoderThread.start();
                    } else {
                        // The overall progress timer starts with the second JPEG, which is the
                        // first step tracked.
                        mRenderingProgress.begin(); // overall timer

                        // Posted to the worker, so it runs after the queued GC request and before
                        // the generator.
                        mHandler.post(new JpegDecoderRunnable(mSrcBuffers.get(jpegIndex), jpegIndex, true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Shared outer counter, reset by clean(), used as the index for listener events and to
            // detect the second and third JPEG.
            mCapturedImages++;

            // First, after a certain amount of images have been generated, assure that the callback thread is available/created
            if (mCapturedImages == HDR_IMAGE_CNT) { // this is done only once
                // The callback thread is needed only if the application passed at least one
                // callback.
                if (mApplicationShutterCallback != null || mApplicationPostviewCallback != null
                        || mApplicationRawCallback != null || mApplicationJpegCallback != null) {
                    if (mAppCallbackThread == null) {
                        mAppCallbackThread = new HandlerThread("AppCallbackThread", Process.THREAD_PRIORITY_FOREGROUND);
                        mAppCallbackThread.start();
                        // create the callback looper
                        mAppCallbackHandler = new Handler(mAppCallbackThread.getLooper());
                    }

                    // Second, hold the application callbacks until all jpegs are received
                    if (mCapturedImages < TOTAL_IMAGES) {
                        // Posted first so it blocks the callback thread; the shutter, raw,
                        // postview and JPEG callbacks posted later queue behind it until the third
                        // JPEG arrives.
                        Runnable waitAllJpegReceived = new Runnable() {
                            @Override
                            public void run() {
                                if (isExpired) {
                                    return;
                                }

                                Log.d(TAG, "Hold appcallback till all jpegs are received.");
                                try {
                                    // released when the third jpeg callback arrives or on expiry.
                                    // Use mCanAppCallback to hold appcallback instead of a long sleep
                                    mCanAppCallback.acquire();
                                    // After expiry the wait ends without the log line, and the
                                    // queued runnables each stop on their own expiry check.
                                    if (!isExpired) {
                                        Log.d(TAG, "Start to issue appcallback");
                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        try {
                            mAppCallbackHandler.post(waitAllJpegReceived);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The application gets one shutter callback per HDR capture, sent from the
                // callback thread when the second JPEG arrives.
                Runnable appShutterCallback = null;
                if (mApplicationShutterCallback != null) {
                    appShutterCallback = new Runnable() {
                        @Override
                        public void run() {
                            if (isExpired) {
                                return;
                            }
                            if (mApplicationShutterCallback != null) {
                                mApplicationShutterCallback.onShutter();
                            }
                        }
                    };
                    try {
                        mAppCallbackHandler.post(appShutterCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The application raw callback receives null data; no raw image is produced.
                if (mApplicationRawCallback != null) {
                    try {
                        mAppCallbackHandler.post(new AppCallbackRunnable(mApplicationRawCallback, null, mCamera));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // After a certain amount of images have been generated, start generating HDR images
                if (mApplicationPostviewCallback != null || mApplicationJpegCallback != null) {
                    // Runs on the worker after the second decode. It waits for both decodes,
                    // builds the fusion, renders the postview and final JPEG, and posts them to
                    // the callback thread.
                    Runnable hdrGenerator = new Runnable() {
                        @Override
                        public void run() {
                            if (isExpired) {
                                return;
                            }

                            Log.d(TAG, "generate HDR, waiting for decoding complete... " +
                                    mCapturedCnt.availablePermits());

                            try {
                                // this will pend until two jpegs have been decoded or
                                // released by setExpired()
                                mCapturedCnt.acquire(HDR_IMAGE_CNT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.d(TAG, "generate HDR, interrupted, abort!");
                                return;
                            }
                            // Checked again because expiry also releases the permits.
                            if (isExpired) {
                                return;
                            }

                            Log.d(TAG, "generate HDR... " + mCapturedCnt.availablePermits());

                            com.prirevik.caps.hdr2.HDR2 hdr2 = null;
                            // Moves progress to step 1, so source setup is timed as its own step.
                            mRenderingProgress.endStep(1);
                            mRenderingProgress.startStep(mRenderingProgress.getCurrentStep(),
                                    System.currentTimeMillis());
                            // Check if we have an uncompressed source available, if not, use the jpegs directly
                            if (mSrcImages.size() >= HDR_IMAGE_CNT) {
                                long stepStartT = System.currentTimeMillis();
                                // use the uncompressed sources
                                Session session1 = new Session(new ImageDecoder(mSrcImages.get(0)));
                                Session session2 = new Session(new ImageDecoder(mSrcImages.get(1)));
                                hdr2 = new com.prirevik.caps.hdr2.HDR2(session1, session2);
                                mRenderingProgress.updateEstimatedSpeed(
                                        mRenderingProgress.getCurrentStepWorkloadHint(),
                                    System.currentTimeMillis() - stepStartT);
                            } else {
                                try {
                                    Stream stream = new BufferStream(mSrcBuffers.get(0), 0);
                                    Iterator decoderIterator = JpegDecoder.create(stream);
                                    decoderIterator.step(0);
                                    Decoder decoder = (Decoder) decoderIterator.getObject();
                                    Session session1 = new Session(decoder);

                                    stream = new BufferStream(mSrcBuffers.get(1), 0);
                                    decoderIterator = JpegDecoder.create(stream);
                                    decoderIterator.step(0);
                                    decoder = (Decoder) decoderIterator.getObject();
                                    Session session2 = new Session(decoder);
                                    // If this fails, hdr2 stays null; the postview and JPEG blocks
                                    // then throw, catch the error and deliver null data.
                                    hdr2 = new com.prirevik.caps.hdr2.HDR2(session1, session2);
                                } catch (Exception e) {
                                    // never ever fail
                                    Log.e(TAG, "Failed processing HDR sources: " + e);
                                    e.printStackTrace();
                                }
                            }
                            mRenderingProgress.endStep(mRenderingProgress.getCurrentStep() + 1);
                            // Renders the HDR preview at the preview size and format, then copies
                            // the whole image buffer into a byte array for the application.
                            if (mApplicationPostviewCallback != null) {
                                long renderTimeStart = System.currentTimeMillis();
                                byte[] raw = null;
                                try {
                                    Image image = new Image(mPreviewDimensions, mPreviewConfig);
                                    Log.d(TAG, "Rendering HDR postview with Dims: " + image.getDimensions().getWidth() + "x" +
                                            image.getDimensions().getHeight() + " ExpsoureDiff: " + mExposureDiff);
                                    hdr2.generatePreview(image);
                                    ByteBuffer byteBuffer = image.asBuffer();
                                    raw = new byte[byteBuffer.capacity()];
                                    // Rewinding before the bulk get copies the full capacity
                                    // whatever the buffer's position was.
                                    byteBuffer.position(0);
                                    byteBuffer.get(raw);
                                } catch (Exception e) {
                                    // On any failure the application gets a null postview instead
                                    // of an error.
                                    raw = null; // Just in case, never ever fail
                                    Log.e(TAG, "Failed rendering HDR postview: " + e);
                                }

                                Log.d(TAG, "Rendering postview took " + (System.currentTimeMillis() - renderTimeStart) + "ms");
                                try {
                                    // Posted to the callback thread, so it waits behind the hold
                                    // until the third JPEG arrives.
                                    mAppCallbackHandler.post(new AppCallbackRunnable(mApplicationPostviewCallback,
                                            raw, mCamera));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (mApplicationJpegCallback != null) {
                                long renderTimeStart = System.currentTimeMillis();
                                byte[] output = null;
                                mRenderingProgress.startStep(mRenderingProgress.getCurrentStep(),
                                        System.currentTimeMillis());
                                try {
                                    Size dims = hdr2.getRenderSize();
                                    Image hdrImage = new Image(dims, Image.Config.YUV_420P);
                                    // Output buffer sized at one fifth of a byte per pixel; for
                                    // example 4000x3000 gives 2,400,000 bytes.
                                    int estimatedJpegSize = (dims.getWidth() * dims.getHeight()) / 5;
                                    Buffer buffer = new Buffer(estimatedJpegSize);
                                    BufferStream stream = new BufferStream(buffer, 0);
                                    JpegEncoder encoder = new JpegEncoder(stream, dims);
                                    Iterator iterator;
                                    Session session = null;

                                    // Full-size HDR render; this is the heaviest step in the
                                    // workload hints.
                                    hdr2.renderToImage(hdrImage);

                                    mRenderingProgress.endStep(mRenderingProgress.getCurrentStep() + 1);
                                    mRenderingProgress.startStep(mRenderingProgress.getCurrentStep(),
                                            System.currentTimeMillis());
                                    // One session over the rendered image feeds both the thumbnail
                                    // encode and the final encode.
                                    session = new Session(new ImageDecoder(hdrImage));

                                    // failure in rendering EXIF does not break rendering
                                    try {
                                        // EXIF is read from the first buffered source JPEG and
                                        // later applied to the HDR output.
                                        com.prirevik.caps.exif.Session exifSession = new com.prirevik.caps.exif.Session(
                                            new BufferStream(mSrcBuffers.get(0), 0));
                                        Size thumbnailDims = new Size();
                                        // Thumbnail follows the render's orientation and the
                                        // picture's aspect ratio. For a 4000x3000 picture and a
                                        // configured width of 160, landscape gives 160x120 and
                                        // portrait gives 120x160.
                                        if (dims.getHeight() > dims.getWidth()) {
                                            thumbnailDims.setHeight(mJpegThumbnailSize.getWidth());
                                            thumbnailDims.setWidth((int)(Math.min(mDims.getWidth(), mDims.getHeight()) *
                                                    (float)thumbnailDims.getHeight() /
                                                    Math.max(mDims.getWidth(), mDims.getHeight())));
                                        } else {
                                            thumbnailDims.setWidth(mJpegThumbnailSize.getWidth());
                                            thumbnailDims.setHeight((int)(mDims.getHeight() *
                                                    (float)thumbnailDims.getWidth() / mDims.getWidth()));
                                        }
                                        int estimatedThumbnailSize = (thumbnailDims.getWidth() * thumbnailDims.getHeight()) / 5;
                                        Buffer thumbnailBuffer = new Buffer(estimatedThumbnailSize);
                                        BufferStream thumbnailStream = new BufferStream(thumbnailBuffer, 0);
                                        JpegEncoder thumbnailEncoder = new JpegEncoder(thumbnailStream, thumbnailDims);
                                        byte[] thumbnail = null;

                                        // Quality is given as a fraction: 60 becomes 0.6.
                                        thumbnailEncoder.setJpegQuality(mJpegThumbnailQuality / 100.0f);
                                        iterator = session.render(thumbnailEncoder);
                                        iterator.step(0);
                                        // The stream position after encoding is the number of
                                        // bytes written, so the array holds exactly the thumbnail.
                                        thumbnail = new byte[(int)thumbnailStream.getPosition()];
                                        thumbnailBuffer.get(thumbnail, 0, 0, thumbnail.length);
                                        try {
                                            // setThumbnail may throw; log and continue without it
                                            exifSession.setThumbnail(thumbnail);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Failed to set EXIF thumbnail. width=" + thumbnailDims.getWidth() +
                                                    ", height=" + thumbnailDims.getHeight() +
                                                    ", size=" + (thumbnail != null ? thumbnail.length : 0) + ", exception=" + e);
                                            e.printStackTrace();
                                        }
                                        // Attaching EXIF to the session makes the final encode
                                        // below write it; any failure in this block skips EXIF and
                                        // keeps the rendering.
                                        exifSession.setExifToSession(session);
                                    } catch (Exception e) {
                                        // never ever fail
                                        Log.e(TAG, "Failed to create HDR EXIF: " + e);
                                        e.printStackTrace();
                                    }

                                    // Uses the quality recorded before the capture, not the forced
                                    // 100.
                                    encoder.setJpegQuality(mJpegQuality / 100.0f);
                                    iterator = session.render(encoder);
                                    iterator.step(0);
                                    // The array is sized from the bytes written, not from the
                                    // estimated buffer size.
                                    output = new byte[(int)stream.getPosition()];
                                    buffer.get(output, 0, 0, output.length);
                                } catch (Exception e) {
                                    // never ever fail
                                    Log.e(TAG, "Failed rendering HDR jpeg: " + e);
                                    e.printStackTrace();
                                }

                                // Progress is marked finished whether the encode succeeded or not.
                                mRenderingProgress.finish();
                                Log.d(TAG, "Rendering jpeg took " + (System.currentTimeMillis() - renderTimeStart) + "ms");

                                try {
                                    // On failure the application JPEG callback receives null data.
                                    mAppCallbackHandler.post(new AppCallbackRunnable(mApplicationJpegCallback,
                                            output, mCamera));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Release the memory of JPEG and image.
                            mSrcBuffers.clear();
                            // Dropping both lists lets the large decoded images and source JPEGs
                            // be collected after each capture.
                            mSrcImages.clear();
                            // Covers the case where only a postview was requested and the JPEG
                            // block did not finish progress.
                            mRenderingProgress.finish();
                        }
                    };
                    try {
                        // Posted to the worker, where it runs after the second decode because the
                        // looper is serial; it still waits on the semaphore for the first decode
                        // thread.
                        mHandler.post(hdrGenerator);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // FINISHED lets the next onTakePicture reset and start again; until then new requests
            // are dropped.
            if (mCapturedImages == TOTAL_IMAGES) {
                mState = HDRStates.FINISHED;
            }

            if (mHDR2Listener != null) {
                // Index of this JPEG, 0 to 2, since the counter has already been incremented.
                mHDR2Listener.onIntermediateJpeg(jpegbytes, mCapturedImages - 1);
            }

            // release the held application callbacks once all jpegs are received
            if (mCapturedImages == TOTAL_IMAGES) {
                // Releases the single hold permit, letting the queued application callbacks run as
                // they are posted.
                mCanAppCallback.release();
            }
        }
    }

    @Override
    public float [] getRenderingStepWorkloadHints() {
        // The rendering progress queries below all delegate to the same tracker that the decoder
        // and generator threads update.
        return mRenderingProgress.getStepWorkloadHints();
    }

    @Override
    public int getRenderingStepTotalCnt() {
        return mRenderingProgress.getStepTotalCnt();
    }

    @Override
    public int getCurrentRenderingStep() {
        return mRenderingProgress.getCurrentStep();
    }

    @Override
    public float getEstimatedRenderingProgress() {
        return mRenderingProgress.getEstimatedRenderingProgress();
    }
}
