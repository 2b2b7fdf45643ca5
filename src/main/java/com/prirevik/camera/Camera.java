package com.prirevik.camera;

import android.view.SurfaceHolder;

import com.prirevik.base.Image;
import com.prirevik.base.Size;

import java.io.IOException;
import java.util.List;

/**
 * Camera API whose callbacks receive this Camera, not android.hardware.Camera. getAndroidCamera
 * and Parameters.getAndroidParameters return the platform objects.
 */
public interface Camera {
	
	/**
	 * Error codes passed to ErrorCallback.onError. Both equal the android.hardware.Camera
	 * constants of the same names (100 and 1), so a platform code can be compared with them
	 * directly.
	 */
	public static final int CAMERA_ERROR_SERVER_DIED = 100;	
    public static final int CAMERA_ERROR_UNKNOWN = 1;

	/**
	 * Start Preview as shown in preview surface. See setPreviewDisplay()
	 * to set the preview surface.
	 */
	public void startPreview();

	
	/**
	 * Stop Preview
	 */
	public void stopPreview();
	
	/**
	 * Zoom progress goes to the listener set with setZoomChangeListener, and its last update has
	 * stopped set to true. Parameters.isSmoothZoomSupported() reports whether smooth zoom is
	 * available.
	 */
	public void startSmoothZoom(int zoomValue);
	
	public void stopSmoothZoom();
	
	/**
	 * Release the camera.
	 */
	public void release();
	
    /**
     * Take a picture.
     * @param shutter the callback for image capture moment, or null
     * @param raw the callback for raw (uncompressed) image data, or null
     * @param postview the callback for postview image data, or null
     * @param jpeg the callback for JPEG image data, or null
     */
    public void takePicture(final ShutterCallback shutter, final PictureCallback raw, 
    		final PictureCallback postview, final PictureCallback jpeg);    
    

    /**
     * Same as the four-callback form, but without a postview callback.
     */
    public void takePicture(final ShutterCallback shutter, final PictureCallback raw, 
    		final PictureCallback jpeg);

	public void setErrorCallback(final ErrorCallback cb);	
			
	public android.hardware.Camera getAndroidCamera();

	
	/**
	 * Queues a buffer for setPreviewCallbackWithBuffer. As in android.hardware.Camera, frames
	 * reach that callback only while queued buffers remain, and each buffer must hold one whole
	 * preview frame.
	 */
	public void addCallbackBuffer(final byte[] callbackBuffer);
	
	/**
	 * The callback gets a single frame and is then cleared.
	 */
	public void setOneShotPreviewCallback(PreviewCallback cb);	
	
	public void setPreviewCallback(PreviewCallback cb);
	
	public void setPreviewCallbackWithBuffer(PreviewCallback cb);
	
	/**
	 * The result arrives through AutoFocusCallback, with success false when focus could not be
	 * locked.
	 */
	public void autoFocus(AutoFocusCallback cb);	
	
	public void cancelAutoFocus();	  
	    
    /**
     * Takes this interface's Parameters. To change a setting, read it with getParameters, modify
     * it, then pass it back here.
     */
    public void setParameters(Parameters params);

    
    /**
     * @return the Parameters
     */
    public Parameters getParameters();

	
    /** Interface for a callback to be invoked when an error occurs. */
    interface ErrorCallback
    {
         /** 
          * Callback for Camera errors.
          * @param error code of the error
          * @param cam the camera connected.
          */
         public void onError(int error, Camera cam);
    };    
	
    /**
     * Callback interface used to notify you when an image in preview changed.
     */
	public interface ImageCallback {
		/**
		 * Called as preview images are available.
		 *
		 * @param image The preview image.
		 * @param camera The Camera service object.
		 */
		public void onImage(Image image, Camera camera);
	};
	
    /**
     * Handles the notification when the auto-focus completes.
     */
    public interface AutoFocusCallback {
        /**
         * Callback for when the autoFocus() has completed.
         * @param success whether focusing succeeded
         * @param camera the software camera handling the autoFocus.
         */
        public void onAutoFocus(boolean success, Camera camera);
    };
    
    /**
     * Callback interface used to notify you when an image in preview changed.
     */
    public interface PreviewCallback {
    	/**
    	 * Called as preview frames are displayed.
    	 *
    	 * @param data The contents of the preview frame in the format defined
    	 *  by {@link android.graphics.ImageFormat}, which can be queried
    	 *  with {@link android.hardware.Camera.Parameters#getPreviewFormat()}. If
    	 *  {@link android.hardware.Camera.Parameters#setPreviewFormat(int)}
    	 *  is never called, the default will be the YCbCr_420_SP
    	 *  (NV21) format.
    	 * @param camera The Camera service object.
    	 */
    	void onPreviewFrame(byte[] data, Camera camera);    	
    }
    
    /**
     * Callback interface used to notify you when a picture (raw or jpeg) is ready.
     */
    public interface PictureCallback {

    	/**
    	 * Called when image data is available after a picture is taken.
    	 * The format of the data depends on the context in which this
    	 * callback is specified. For raw image, the callback returns
    	 * raw image data. For jpeg image, the callback returns
    	 * compressed image data.
    	 *
    	 * @param data a byte array of the picture data
    	 * @param camera the Camera service object
    	 */
    	void onPictureTaken(byte[] data, Camera camera);
    }    
    
    public interface ShutterCallback{

            /**
             * Can be used to play a shutter sound as soon as the image has been captured, but before
             * the data is available.
             */
            public void onShutter();
        }
    
	public interface OnZoomChangeListener {
	    /**
	     * Called when the zoom value has changed.
	     *
	     * @param zoomValue the current zoom value.
	     * @param stopped whether smooth zoom is stopped. If the value is true,
	     *                 this is the last zoom update for the application.
	     * @param camera  zoomable camera object.
	     */
	    public void onZoomChange(int zoomValue, boolean stopped, Camera camera);
	};
    /**
     * Sets the listener to monitor zoom-changed events.
     *
     * @param listener the callback to receive zoom-changed events.
     */
    public void setZoomChangeListener(OnZoomChangeListener listener);	
	
    /**
     * Sets the display orientation.
     *
     * @param degrees The orientation of the device in degrees.  Rotating
     *                clockwise from the native device orientation.
     */
    public void setDisplayOrientation(int degrees);
    
    /**
     * As in android.hardware.Camera, unlock lets another process such as MediaRecorder use the
     * hardware, and lock or reconnect take it back.
     */
    public void reconnect() throws IOException;
    
    public void unlock();
    
    public void lock();
    
    /**
     * startPreview draws on the surface given here, so set it first.
     */
    public void setPreviewDisplay(SurfaceHolder holder) throws IOException;
	
    /**
     * Camera settings. The string constants are the values android.hardware.Camera.Parameters uses
     * for these keys. Some strings repeat across groups ("auto", "off"), so compare a value only
     * against the group of the setting it came from.
     */
    public interface Parameters {
    	public static final String WHITE_BALANCE_AUTO = "auto";
    	public static final String WHITE_BALANCE_INCANDESCENT = "incandescent";
    	public static final String WHITE_BALANCE_FLUORESCENT = "fluorescent";
    	public static final String WHITE_BALANCE_WARM_FLUORESCENT = "warm-fluorescent";     
    	public static final String WHITE_BALANCE_DAYLIGHT = "daylight";
    	public static final String WHITE_BALANCE_CLOUDY_DAYLIGHT = "cloudy-daylight";
    	public static final String WHITE_BALANCE_TWILIGHT = "twilight";
    	public static final String WHITE_BALANCE_SHADE = "shade";
    	
    	public static final String EFFECT_NONE = "none";
    	public static final String EFFECT_MONO = "mono";
    	public static final String EFFECT_NEGATIVE = "negative";
    	public static final String EFFECT_SOLARIZE = "solarize";
    	public static final String EFFECT_SEPIA = "sepia";
    	public static final String EFFECT_POSTERIZE = "posterize";
    	public static final String EFFECT_WHITEBOARD = "whiteboard";
    	public static final String EFFECT_BLACKBOARD = "blackboard";
    	public static final String EFFECT_AQUA = "aqua";
    	
    	public static final String ANTIBANDING_AUTO = "auto";
    	/**
    	 * Mains frequency whose light flicker the camera should filter out.
    	 */
    	public static final String ANTIBANDING_50HZ = "50hz";
    	public static final String ANTIBANDING_60HZ = "60hz";
    	public static final String ANTIBANDING_OFF = "off";

    	public static final String FLASH_MODE_OFF = "off";
    	public static final String FLASH_MODE_AUTO = "auto";
    	public static final String FLASH_MODE_ON = "on";
    	public static final String FLASH_MODE_RED_EYE = "red-eye";
    	public static final String FLASH_MODE_TORCH = "torch";    	
    	
    	public static final String SCENE_MODE_AUTO = "auto";
    	public static final String SCENE_MODE_ACTION = "action";
    	public static final String SCENE_MODE_PORTRAIT = "portrait";
    	public static final String SCENE_MODE_LANDSCAPE = "landscape";
    	public static final String SCENE_MODE_NIGHT = "night";
    	public static final String SCENE_MODE_NIGHT_PORTRAIT = "night-portrait";
    	public static final String SCENE_MODE_THEATRE = "theatre";
    	public static final String SCENE_MODE_BEACH = "beach";
    	public static final String SCENE_MODE_SNOW = "snow";
    	public static final String SCENE_MODE_SUNSET = "sunset";
    	public static final String SCENE_MODE_STEADYPHOTO = "steadyphoto";
    	public static final String SCENE_MODE_FIREWORKS = "fireworks" ;
    	public static final String SCENE_MODE_SPORTS = "sports";
    	public static final String SCENE_MODE_PARTY = "party";
    	public static final String SCENE_MODE_CANDLELIGHT = "candlelight";
    	public static final String SCENE_MODE_BARCODE = "barcode";
    	
    	public static final String FOCUS_MODE_AUTO = "auto";
    	public static final String FOCUS_MODE_INFINITY = "infinity";
    	public static final String FOCUS_MODE_MACRO = "macro";
    	public static final String FOCUS_MODE_FIXED = "fixed";    
    	public static final String FOCUS_MODE_EDOF = "edof";
      	
	    /**
	     * Gets current zoom value.
	     *
	     * @return a nonnegative integer value.
	     */
	    public int getZoom();
	    
	    public boolean isZoomSupported();
	    
	    public boolean isSmoothZoomSupported();
	    
	    public void setZoom(int value);

    	public android.hardware.Camera.Parameters getAndroidParameters();
    	
    	public List<String> getSupportedSceneModes();

	    public void setSceneMode(String value);
	    
	    public String getSceneMode();
    	
	    public List<Size> getSupportedPreviewSizes();
    	
		public void setPreviewSize(int width, int height);
		
	    public List<Size> getSupportedJpegThumbnailSizes();
	    
	    public void setJpegThumbnailSize(int width, int height);
	    
	    /**
	     * Picture and preview formats are android.graphics.ImageFormat int codes.
	     */
	    public List<Integer> getSupportedPictureFormats();
	    
	    public void setPictureFormat(int pictureFormat);
	    
	    public int getPictureFormat();
	    
	    public List<Size> getSupportedPictureSizes();
	    
	    public void setPictureSize(int width, int height);    
	    
	    public List<Integer> getSupportedPreviewFormats();

		public int getPreviewFormat();	
	    
		/**
		 * As in android.hardware.Camera, ratios are scaled by 100 and indexed by zoom value up to
		 * getMaxZoom. A ratio of 150 at index 3 means 1.5x magnification after setZoom(3).
		 */
		public List<Integer> getZoomRatios();
		
		public List<Integer> getSupportedPreviewFrameRates();

	    public void setPreviewFormat(int pixel_format);
	    
	    public void setPreviewFrameRate(int fps);
	    
	    public int getPreviewFrameRate();
   
	    public List<String> getSupportedFocusModes();
	    
	    public String getFocusMode();
	    
	    public void setFocusMode (String focusMode);
	    
	    public List<String> getSupportedAntibanding();
	    
	    public void remove(String key);
	    
	    public Size getJpegThumbnailSize();	    
	    
	    /**
	     * Exposure compensation is an index from getMinExposureCompensation to
	     * getMaxExposureCompensation, and 0 means none. The EV shift is the index times this step,
	     * so index 2 with step 0.5 gives +1 EV.
	     */
	    public float getExposureCompensationStep();
	    
	    /**
	     * JPEG and thumbnail quality run from 1 to 100, as in android.hardware.Camera.
	     */
	    public void setJpegThumbnailQuality(int quality);
	    
	    public int getJpegThumbnailQuality();
	    
	    public float getFocalLength();
	    
	    public void setWhiteBalance(String wb);

	    public String getWhiteBalance();
	    
	    /**
	     * Degrees 0, 90, 180 or 270, as in android.hardware.Camera.
	     */
	    public void setRotation(int rotation);
	    
	    public void removeGpsData();
	    
	    public int getExposureCompensation();

	    public float getHorizontalViewAngle();
	    
	    public void setColorEffect(String value);

	    
	    public String getColorEffect();
	    
	    public float getVerticalViewAngle();
	    
	    public String get(String key);
	    
	    public int getInt(String key);
	    
	    public void set(String key, int value);
	    
	    /**
	     * Seconds since the UTC epoch, as in android.hardware.Camera.
	     */
	    public void setGpsTimestamp(long timestamp);
	    
	    public String getFlashMode();

	    public void setFlashMode(String value);
	    
		public int getMaxExposureCompensation();

		public int getMinExposureCompensation();
	    
	    public List<String> getSupportedColorEffects();
	    
	    /**
	     * flatten and unflatten use the platform's "key=value;key=value" text form. get, getInt
	     * and set work on single keys by name.
	     */
	    public void unflatten(String flattened);
	    
	    public String getAntibanding();
	    
	    public void setGpsLatitude(double latitude);
	    
	    public void setJpegQuality(int jpeg_quality);
	    
	    public void setGpsAltitude(double altitude);
	    
	    public int getJpegQuality();
	    
	    public void setExposureCompensation(int value);
	    
	    public List<String> getSupportedWhiteBalance();

	    public void setAntibanding(String value);
	    
	    public void set(String key, String value);

	    public List<String> getSupportedFlashModes();
	    
	    public void setGpsLongitude(double longitude);
	    
	    public Size getPreviewSize();
	    
	    public String flatten();
	    
	    public int getMaxZoom();
	    
	    public void setGpsProcessingMethod(String processing_method);
	    
	    public Size getPictureSize();
	}
}
