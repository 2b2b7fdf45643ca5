package com.prirevik.camera.lowlight;

import android.hardware.Camera;
import android.util.Log;

import com.prirevik.base.Buffer;
import com.prirevik.base.Image;
import com.prirevik.base.Iterator;
import com.prirevik.base.Size;
import com.prirevik.camera.Feature;
import com.prirevik.camera.FeatureCamera;
import com.prirevik.camera.FeatureNotSupportedException;
import com.prirevik.camera.FeatureRenderingProgress;
import com.prirevik.camera.utils.Translators;
import com.prirevik.caps.Decoder;
import com.prirevik.caps.Session;
import com.prirevik.caps.codec.decoder.ImageDecoder;
import com.prirevik.caps.codec.decoder.JpegDecoder;
import com.prirevik.caps.codec.encoder.JpegEncoder;
import com.prirevik.stream.BufferStream;
import com.prirevik.stream.Stream;

import java.nio.ByteBuffer;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Feature extension to the camera: LowLight
 * <p>
 * The LowLight Feature extension can be used to capture images in low lighting conditions. Instead of applying flash, the
 * camera module captures four images with the sensitivity turned up and uses the native LowLight class to merge the
 * four images into one.
 */
public class LowLight implements Feature, FeatureRenderingProgress.ProgressIndicator
{
	private static final int EXIF_THUMBNAIL_HEIGHT = 160;
	private static final int THUMBNAIL_QUALITY = 60;
	private static final int JPEG_QUALITY = 95;
	/**
	 * Burst length, buffer capacity, decoder array size and the completion check all use this
	 * value, so they stay in step.
	 */
	private static final int TOTAL_IMAGES = 4;
	private static final String TAG = "PrirevikCameraFramework";

	private FeatureCamera mCamera;

	private LowLightFeatureImplementation mFeatureImplementation;
	private Feature.FeatureSocket mSocket;
	
	private ShutterCallbackHandler mShutterCallbackHandler;
	private PostviewCallbackHandler mPostviewCallbackHandler;
	private JpegCallbackHandler mJpegCallbackHandler;

	private volatile LowLightStates mState;
	private int mCapturedImages;
	private int mJpegQuality;
	private int mJpegThumbnailQuality;
	private Size mJpegThumbnailSize;
	private Size mDims;
	private Image.Config mPreviewConfig;
	private Size mPreviewDimensions;
	
	private String mInitIso;
	private String mHighestIso;
	private Camera.Parameters mCameraParameters;
	
	private ExecutorService mExecutor;
	
	// PROGRESS STUFF
	/** How much workload each step is assumed to take */
	private static final float[] mRenderingStepWorkloadHints = new float[]
	{
		0.21f,	/*Step 0: Load jpegs*/
		0.56f,	/*Step 1: Render lowlight image*/
		0.23f	/*Step 2: Encode jpeg*/
	};

	/** Helper for the progress indicator interface*/
	private FeatureRenderingProgress mRenderingProgress = new FeatureRenderingProgress(mRenderingStepWorkloadHints);	
	
	private LowLightListener mLowLightListener = null;
	private LowLightListener mApplicationLowLightListener = null;
	
	/**
	 * Receives each frame of the burst as it arrives. imageCount is the zero-based index of that
	 * frame, 0 to 3.
	 */
	public interface LowLightListener 
	{
		public void onIntermediateShutter(int imageCount);

		public void onIntermediatePostview(byte[] imageData, int imageCount);

		public void onIntermediateJpeg(byte[] imageData, int imageCount);
	}

	/**
	 * READY allows a new capture, CAPTURING covers both the burst and the rendering, and FINISHED
	 * is reset by clean() on the next capture.
	 */
	private enum LowLightStates
	{
		READY,
		CAPTURING,
		FINISHED
	}

	public LowLight()
	{
		this.mFeatureImplementation = new LowLightFeatureImplementation();
		this.mShutterCallbackHandler = new ShutterCallbackHandler();
		this.mPostviewCallbackHandler = new PostviewCallbackHandler();
		this.mJpegCallbackHandler = null;
		// A single worker thread means a render runs only after the previous one has returned.
		this.mExecutor = Executors.newSingleThreadExecutor();

		this.mJpegQuality = JPEG_QUALITY;
		this.mJpegThumbnailQuality = THUMBNAIL_QUALITY;
		this.mJpegThumbnailSize = new Size(213, EXIF_THUMBNAIL_HEIGHT);
		
		this.clean();
	}

	public void setListener(LowLightListener listener)
	{
		this.mApplicationLowLightListener = listener;
		// The listener is only swapped in directly while a capture is active. Otherwise
		// onTakePicture picks it up from mApplicationLowLightListener.
		if (null != this.mLowLightListener) {
			this.mLowLightListener = this.mApplicationLowLightListener;
		}
	}

	// ///////////////////////////////////////////////////////////////
	//
	// PUBLIC INTERFACE
	//
	/**
	 * {@inheritDoc}
	 */
	public FeatureImplementation getFeatureImplementation()
	{
		return this.mFeatureImplementation;
	}

	// ///////////////////////////////////////////////////////////////
	//
	// HELPER METHODS
	//
	private void clean()
	{
		this.mState = LowLightStates.READY;
		this.mCapturedImages = 0;
		
		// The saved jpeg quality is kept: the camera reports the forced 100 on the next capture.
		this.mJpegThumbnailQuality = THUMBNAIL_QUALITY;
		this.mJpegThumbnailSize.setWidth(213);
		this.mJpegThumbnailSize.setHeight(EXIF_THUMBNAIL_HEIGHT);
	}
	
	private void restoreCameraSettings(FeatureCamera camera)
	{
		try{
		
			FeatureCamera.Parameters params = camera.getParameters();
			if(null != this.mInitIso){
				params.setIso(this.mInitIso);
			}
			params.setBurstTotalCaptures(1);
		
			camera.setParameters(params);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void abort()
	{
		// Clearing the listener first stops intermediate callbacks from reaching the application
		// after an abort.
		this.mLowLightListener = null;
		if (this.mState == LowLightStates.CAPTURING)
		{
			// Prevent future callback to going all the way
			// to the registered callback handlers
			if (null != this.mJpegCallbackHandler) {
				// During a burst the settings cannot be restored yet, because frames are still
				// arriving. The expired handler restores them once the last frame of the burst has
				// been counted.
				this.mJpegCallbackHandler.setExpired(true);
				this.mJpegCallbackHandler = null;
			}
			// With the whole burst in and only rendering left, no frame is coming to restore them.
			if (this.mCapturedImages == TOTAL_IMAGES) {
				this.restoreCameraSettings(this.mCamera);
			}
		}
		else
		{
			this.restoreCameraSettings(this.mCamera);
		}
	}

	
	// ///////////////////////////////////////////////////////////////
	//
	// PRIVATE INTERNAL CLASSES
	//
	private class LowLightFeatureImplementation implements
			Feature.FeatureImplementation
	{
		public void registerCamera(FeatureCamera camera,
				Feature.FeatureSocket socket)
				throws FeatureNotSupportedException
		{
			// Register the actual classes
			LowLight.this.mCamera = camera;
			LowLight.this.mSocket = socket;
			if (LowLight.this.mExecutor.isShutdown()) {
				LowLight.this.mExecutor = Executors.newSingleThreadExecutor();
			}
			
			LowLight.this.clean();
			
			FeatureCamera.Parameters parameters = LowLight.this.mCamera.getParameters();
			
			// We need to store the ISO value for restoration at some later stage
			LowLight.this.mInitIso = parameters.getIso();
			String supportedIso = parameters.getSupportedIso();
			StringTokenizer strTok = null;
			String curToken = null;
			
			if(null != supportedIso){
				// We should set the "highest" available iso
				// The last one in the string should be the highest...
				strTok = new StringTokenizer(supportedIso,",");
				// Only the last comma-separated token is kept. An empty string gives no tokens,
				// and mHighestIso is then left unchanged.
				while(true == strTok.hasMoreTokens()){
					curToken = strTok.nextToken();
					if(!strTok.hasMoreTokens()){
						// Only the last token is used
						LowLight.this.mHighestIso = curToken;
						parameters.setIso(curToken);
						Log.d(TAG, "Iso set to " + curToken);
					}
				}
			}
			
			LowLight.this.mCamera.setParameters(parameters);
		}

		public void deregisterCamera()
		{
			LowLight.this.abort();
			LowLight.this.mSocket = null;
			LowLight.this.mCamera = null;
			// A render already running still completes.
			LowLight.this.mExecutor.shutdown();
		}

		public void onAutoFocus(com.prirevik.camera.Camera.AutoFocusCallback cbk)
		{
			LowLight.this.mSocket.doAutoFocus(cbk);
		}

		public void onCancelAutoFocus()
		{
			LowLight.this.mSocket.doCancelAutoFocus();
		}

		public void onSetParameters(com.prirevik.camera.Camera.Parameters parameters)
		{
			LowLight.this.mSocket.doSetParameters(parameters);
		}

		public void onStartSmoothZoom(int value)
		{
			LowLight.this.mSocket.doStartSmoothZoom(value);
		}

		public void onStopSmoothZoom()
		{
			LowLight.this.mSocket.doStopSmoothZoom();
		}

		public void onTakePicture(com.prirevik.camera.Camera.ShutterCallback shutter,
				com.prirevik.camera.Camera.PictureCallback raw, com.prirevik.camera.Camera.PictureCallback postview,
				com.prirevik.camera.Camera.PictureCallback jpeg)
		{
			Log.d(TAG, "LowLight: onTakePicture");
			switch (LowLight.this.mState)
			{
				// No break here: FINISHED resets the state and then falls through to start a new
				// capture as READY.
				case FINISHED:
					LowLight.this.clean();
				
				case READY:
					{
						// Now the complex bit that will:
						// set what we need from imagestream
						// and set a postview call back to process and handle it
						FeatureCamera.Parameters params;
						
						params = LowLight.this.mCamera.getParameters();
						
						// Make sure we store information about the resulting image
						LowLight.this.mDims = params.getPictureSize();
						
						// Get the desired size and image configuration of the postview if
						// requested
						LowLight.this.mPreviewDimensions = params.getPreviewSize();
						int format = params.getPreviewFormat();
						LowLight.this.mPreviewConfig = Translators.translateToPrirevikImageConfig(format);
						
						int jpegQuality = params.getJpegQuality();
						// A reported quality of 100 keeps the stored value. This class writes 100
						// into the parameters below, and restoreCameraSettings does not put the
						// old quality back, so a 100 may be its own leftover.
						if( jpegQuality != 100 && LowLight.this.mJpegQuality != jpegQuality){
							// We use the value from the parameters unless the quality is
							// set to 100%
							LowLight.this.mJpegQuality = jpegQuality;
						}
						
						// Get and store the jpeg thumbnail quality and size
						LowLight.this.mJpegThumbnailQuality = params.getJpegThumbnailQuality();
						LowLight.this.mJpegThumbnailSize = params.getJpegThumbnailSize();
						
						// Make sure we are set for maximum sensitivity and burst the number 
						// of images we need
						params.setIso(LowLight.this.mHighestIso);
						params.setBurstTotalCaptures(LowLight.TOTAL_IMAGES);
						
						
						// Lastly: make sure we use max quality.
						params.setJpegQuality(100);
						
						// Set the parameters.
						LowLight.this.mCamera.setParameters(params);
						
						LowLight.this.mRenderingProgress.reset();
						// The application listener becomes active only for the duration of this
						// capture.
						LowLight.this.mLowLightListener = LowLight.this.mApplicationLowLightListener;
						
						// A new handler is created for each capture, so an expired handler from an
						// aborted burst cannot receive this burst's frames.
						LowLight.this.mJpegCallbackHandler = new JpegCallbackHandler();
						LowLight.this.mJpegCallbackHandler.setup(LowLight.TOTAL_IMAGES,
								shutter, raw, postview, jpeg);

						// The state is set before the request is made, so a second onTakePicture
						// falls into the default case and is ignored.
						LowLight.this.mState = LowLightStates.CAPTURING;
						LowLight.this.mSocket 
									.doTakePicture(LowLight.this.mShutterCallbackHandler,
											null,
											LowLight.this.mPostviewCallbackHandler,
											LowLight.this.mJpegCallbackHandler);
					}
					break;
				default:
					// do not capture while another capture is in pending or currently rendering
			}
		}
	}

	/**
	 * Forwards the per-frame shutter with the zero-based index of the frame about to be counted.
	 */
	private class ShutterCallbackHandler implements com.prirevik.camera.Camera.ShutterCallback
	{
		public void onShutter()
		{
			if( null != LowLight.this.mLowLightListener){
				LowLight.this.mLowLightListener.onIntermediateShutter(LowLight.this.mCapturedImages);					
			}
		}
	}

	private class PostviewCallbackHandler implements com.prirevik.camera.Camera.PictureCallback
	{
		public void onPictureTaken(byte[] data, com.prirevik.camera.Camera camera)
		{
			if( null != LowLight.this.mLowLightListener){
				LowLight.this.mLowLightListener.onIntermediatePostview(data, LowLight.this.mCapturedImages);					
			}
		}
	}
	
	/**
	 * Collects the burst frames. When the last frame arrives, it sends the application's shutter
	 * and raw callbacks once and hands the frames to the worker thread.
	 */
	private class JpegCallbackHandler implements com.prirevik.camera.Camera.PictureCallback
	{
		private Vector<Buffer> mSrcBuffers = new Vector<Buffer>(TOTAL_IMAGES);
		
		private com.prirevik.camera.Camera.ShutterCallback mApplicationShutterCallback = null;
		private com.prirevik.camera.Camera.PictureCallback mApplicationRawCallback = null;
		private com.prirevik.camera.Camera.PictureCallback mApplicationPostviewCallback = null;
		private com.prirevik.camera.Camera.PictureCallback mApplicationJpegCallback = null;
		
		private int mCaptureCountdown = 0;
		
		private boolean isExpired = false;

		private JpegWorkerClass mJpegWorker = null;

		
		public void setup(int totalCaptureCnt, 
				com.prirevik.camera.Camera.ShutterCallback shutterCallback,
				com.prirevik.camera.Camera.PictureCallback rawCallback,
				com.prirevik.camera.Camera.PictureCallback postviewCallback,
				com.prirevik.camera.Camera.PictureCallback jpegCallback)
		{

			this.mCaptureCountdown = totalCaptureCnt;
			
			this.mApplicationShutterCallback = shutterCallback;
			this.mApplicationRawCallback = rawCallback;
			this.mApplicationPostviewCallback = postviewCallback;
			this.mApplicationJpegCallback = jpegCallback;
		}
		
		/**
		 * Once expired, the callbacks are dropped. A worker that is already running also loses its
		 * callbacks, so its result is discarded.
		 */
		public void setExpired(boolean expired){
			this.isExpired = expired;
			
			// Just to be clean: remove the ptrs to the expired objects since
			// they are no longer used
			if( true == this.isExpired){
				this.mApplicationShutterCallback = null;
				this.mApplicationRawCallback = null;
				this.mApplicationPostviewCallback = null;
				this.mApplicationJpegCallback = null;
				if( null != this.mJpegWorker){
					this.mJpegWorker.setup(null, null);
					this.mJpegWorker = null;
				}
			}
		}
		
		public void onPictureTaken(byte[] data, com.prirevik.camera.Camera camera)
		{
			// We decrement the capture counter regardless of any 
			// application callbacks
			this.mCaptureCountdown--;
			
			if (true == this.isExpired)
			{
				if( this.mCaptureCountdown <= 0){
					// All images of the aborted burst have arrived; the feature may be deregistered
					// by now, so the settings go back through the camera that delivered them
					LowLight.this.restoreCameraSettings((FeatureCamera) camera);	
				}
			}
			else
			{				
				// Frames are only kept when there is something to render from them.
				if( null != this.mApplicationPostviewCallback
						|| null != this.mApplicationJpegCallback )
				{
					// Create Buffer
					this.mSrcBuffers.add(new Buffer(data));
				}
				
				LowLight.this.mCapturedImages++;
				if( null != LowLight.this.mLowLightListener){
					// mCapturedImages has already been incremented here, so subtracting 1 gives
					// the zero-based index.
					LowLight.this.mLowLightListener.onIntermediateJpeg(data, LowLight.this.mCapturedImages-1);
				}
				
				
				if( LowLight.this.mCapturedImages == LowLight.TOTAL_IMAGES ){
					
					// Trigger progress indication (if any callback is to be performed)
					if( null != this.mApplicationJpegCallback
							|| null != this.mApplicationPostviewCallback )
					{	
						LowLight.this.mRenderingProgress.begin();
					}
					
					if( null != this.mApplicationShutterCallback)
					{
						// Shutter is sent once all images are captured
						this.mApplicationShutterCallback.onShutter();
					}
					
					if( null != this.mApplicationRawCallback){
						// The raw callback always receives null data, because no raw callback is
						// requested from the socket.
						this.mApplicationRawCallback.onPictureTaken(null, LowLight.this.mCamera);
					}
					
					if( null == this.mApplicationJpegCallback 
							&& null == this.mApplicationPostviewCallback)
					{
						// Nothing to render
						this.mJpegWorker = null;
						this.mSrcBuffers.clear();
						
						
						LowLight.this.mState = LowLightStates.FINISHED;
					}
					else
					{
						// The worker shares this Vector, and its clear() at the end of call()
						// empties it for this handler as well.
						this.mJpegWorker = new JpegWorkerClass(this.mSrcBuffers);
						this.mJpegWorker.setup(this.mApplicationPostviewCallback, this.mApplicationJpegCallback);
						LowLight.this.mExecutor.submit(this.mJpegWorker);
					}
				}
			}
		}
	}
	
	/**
	 * Runs on mExecutor. It decodes the four frames, renders the optional postview and the final
	 * JPEG, and then marks the capture FINISHED.
	 */
	private class JpegWorkerClass implements Callable<Object>{
		
		Vector<Buffer> mJpegBuffers = null;
		
		com.prirevik.camera.Camera.PictureCallback mApplicationPostviewCallback;
		com.prirevik.camera.Camera.PictureCallback mApplicationJpegCallback;

		public JpegWorkerClass(Vector<Buffer> jpegBuffers){
			this.mJpegBuffers = jpegBuffers;
		}
		
		public void setup(com.prirevik.camera.Camera.PictureCallback postviewCallback, com.prirevik.camera.Camera.PictureCallback jpegCallback){
			this.mApplicationPostviewCallback = postviewCallback;
			this.mApplicationJpegCallback = jpegCallback;
		}
		
		public Object call() throws Exception
		{
		
			Image lowlightImage = null;
			Session lowlightSession = null;
			Decoder[] decoders = new Decoder[LowLight.TOTAL_IMAGES];
			
			com.prirevik.caps.lowlight.LowLight lowlight = null;
			
			// First step is finalize the decoding of the decoders
			LowLight.this.mRenderingProgress.startStep(mRenderingProgress.getCurrentStep(), System.currentTimeMillis());
			try {
				long jpegDecoderCreationT = System.currentTimeMillis();
				for (int i = 0; i < LowLight.TOTAL_IMAGES; ++i) {
					Stream s = new BufferStream(this.mJpegBuffers.get(i), 0);
					Iterator it = JpegDecoder.create(s);
					it.step(0); // It is probably a good idea to step once and it cant hurt
					decoders[i] = (Decoder) it.getObject();
				}

				// If any decode throws, lowlight stays null. The postview and JPEG steps below
				// then fail inside their own try blocks, and their callbacks receive null.
				lowlight = new com.prirevik.caps.lowlight.LowLight(decoders);
				LowLight.this.mRenderingProgress.updateEstimatedSpeed(
						mRenderingProgress.getCurrentStepWorkloadHint(), System.currentTimeMillis() - jpegDecoderCreationT );
			} catch (Exception e) {
				// There is no callback to report the error to
				Log.d(TAG, "Error, failed to decode jpeg: "
								+ e.getLocalizedMessage());
				e.printStackTrace();
			}
			LowLight.this.mRenderingProgress.endStep(mRenderingProgress.getCurrentStep()+1);

			
			if (this.mApplicationPostviewCallback != null) {
				
				long renderTimeStart = System.currentTimeMillis();
				
				byte[] returnData = null;
				try {
					Image returnImage = new Image(LowLight.this.mPreviewDimensions, LowLight.this.mPreviewConfig);
					
					lowlight.generatePreview(returnImage);
					ByteBuffer byteBuffer = returnImage.asBuffer();
					// The whole capacity of the image buffer is copied into the returned array.
					returnData = new byte[byteBuffer.capacity()];
					byteBuffer.position(0);
					byteBuffer.get(returnData);
				} catch(Exception e){
					returnData = null;
					Log.e(TAG, "Failed to create LowLight postview : " + e);
					e.printStackTrace();
				}
				Log.d(TAG, "Rendering postview took " + (System.currentTimeMillis() - renderTimeStart) + "ms");
				
				// This is checked again because setExpired may clear the callback while rendering
				// is in progress.
				com.prirevik.camera.Camera.PictureCallback postviewCallback = this.mApplicationPostviewCallback;
				if (null != postviewCallback) {
					postviewCallback.onPictureTaken(returnData, LowLight.this.mCamera);
				}
			}
			
			
			if( null != this.mApplicationJpegCallback){
				byte[] returnData = null;
				long renderTimeStart = System.currentTimeMillis();
				LowLight.this.mRenderingProgress.startStep(LowLight.this.mRenderingProgress.getCurrentStep(), System.currentTimeMillis());

				// Render the LowLight jpeg and call the callback
				try {

					lowlightImage = lowlight.renderImage();
					LowLight.this.mRenderingProgress.endStep(LowLight.this.mRenderingProgress.getCurrentStep()+1);
					
					LowLight.this.mRenderingProgress.startStep(LowLight.this.mRenderingProgress.getCurrentStep(), System.currentTimeMillis());
					lowlightSession = new Session(new ImageDecoder(lowlightImage));
					
					Size lowlightImageSize = lowlightImage.getDimensions();
					// The output buffer is sized as a fifth of the pixel count, for example
					// 2048x1536 gives 3145728 / 5 = 629145 bytes.
					int jpegBufSize = ( lowlightImageSize.getWidth() * lowlightImageSize.getHeight())/5;
					Buffer dstBuf = new Buffer(jpegBufSize);
					BufferStream outStm = new BufferStream(dstBuf, 0);
					JpegEncoder jpegEnc = new JpegEncoder(outStm, lowlightImageSize);

					com.prirevik.caps.exif.Session exif = null;
					try {
						// EXIF data is taken from the first frame of the burst.
						BufferStream exifStm = new BufferStream(this.mJpegBuffers.get(0), 0);
						exif = new com.prirevik.caps.exif.Session(exifStm);
						
						// Create the thumbnail
						Size thumbnailSize = new Size();
						// Setup 
						if(lowlightImageSize.getHeight() > lowlightImageSize.getWidth()){
							//Portrait image
							thumbnailSize.setHeight(LowLight.this.mJpegThumbnailSize.getWidth());
							thumbnailSize.setWidth((int)((float)Math.min(LowLight.this.mDims.getWidth(), LowLight.this.mDims.getHeight()) * thumbnailSize.getHeight() / Math.max(LowLight.this.mDims.getWidth(), LowLight.this.mDims.getHeight())));
						} else {
							thumbnailSize.setWidth(LowLight.this.mJpegThumbnailSize.getWidth());
							// For example, with a thumbnail width of 213 and a 2048x1536 picture,
							// the height is 1536 * 213 / 2048 = 159.75, truncated to 159.
							thumbnailSize.setHeight((int)((float)LowLight.this.mDims.getHeight() * thumbnailSize.getWidth() / LowLight.this.mDims.getWidth()));
						}
						
						// For example, 213x159 gives 33867 / 5 = 6773 bytes.
						int jpegThumbBufSize = ( thumbnailSize.getWidth() * thumbnailSize.getHeight())/5;
						Buffer dstThumbBuf = new Buffer(jpegThumbBufSize);
						BufferStream outThumbStm = new BufferStream(dstThumbBuf, 0);
						JpegEncoder thumbJpegEnc = new JpegEncoder(outThumbStm, thumbnailSize);
						
						// Allocate buffers
						byte[] thumbnailByteBuffer = null;
						
						// Encode the thumbnail
						thumbJpegEnc.setJpegQuality((float)LowLight.this.mJpegThumbnailQuality/100);
						Iterator it = lowlightSession.render(thumbJpegEnc);
						it.step(0);
						// The stream position after encoding equals the number of bytes written.
						thumbnailByteBuffer = new byte[(int)outThumbStm.getPosition()];
						dstThumbBuf.get(thumbnailByteBuffer, 0, 0,	thumbnailByteBuffer.length);
						
						try {
							exif.setThumbnail(thumbnailByteBuffer);
						} catch(Exception e) {
							Log.e(TAG, "Failed to set EXIF thumbnail. width=" + thumbnailSize.getWidth() + ", height=" + thumbnailSize.getHeight() + ", size=" + (null != thumbnailByteBuffer ? thumbnailByteBuffer.length : 0) + ", exception=" + e);
							e.printStackTrace();
						}
						
						exif.setExifToSession(lowlightSession);
					} catch (Exception e) {
						Log.e(TAG, "Failed to create LowLight EXIF: " + e);
						e.printStackTrace();
					}
					
					// For example, the default quality of 95 becomes 0.95.
					jpegEnc.setJpegQuality((float)LowLight.this.mJpegQuality/100);
					Iterator it = lowlightSession.render(jpegEnc);
					it.step(0);
					returnData = new byte[(int)outStm.getPosition()];
					dstBuf.get(returnData, 0, 0, returnData.length);

					
				} catch(Exception e) {
					returnData = null;
					Log.e(TAG, "Failed rendering LowLight jpeg: " + e);
					e.printStackTrace();
				}

				LowLight.this.mRenderingProgress.finish();
				Log.d(TAG, "Rendering jpeg took " + (System.currentTimeMillis() - renderTimeStart) + "ms");
				
				com.prirevik.camera.Camera.PictureCallback jpegCallback = this.mApplicationJpegCallback;
				if (null != jpegCallback) {
					jpegCallback.onPictureTaken(returnData, LowLight.this.mCamera);
				}
			}
			LowLight.this.mRenderingProgress.finish();
			
			this.mJpegBuffers.clear();
			// This runs on the worker thread. The next onTakePicture sees FINISHED and calls
			// clean() before capturing.
			LowLight.this.mState = LowLightStates.FINISHED;
			
			return null;
		}
		
	};

	
	
	/* ************************************************************************************************************************
	 * 
	 * FeatureRenderingProgress.ProgressIndicator interface
	 * 
	 * ************************************************************************************************************************/
	/**
	 * {@inheritDoc}
	 */
	public float[] getRenderingStepWorkloadHints() {
		return mRenderingProgress.getStepWorkloadHints();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRenderingStepTotalCnt() {
		return mRenderingProgress.getStepTotalCnt();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getCurrentRenderingStep() {
		return mRenderingProgress.getCurrentStep();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public float getEstimatedRenderingProgress() {
		return mRenderingProgress.getEstimatedRenderingProgress();
	}	
	
}
