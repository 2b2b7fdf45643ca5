/*
 * Adapts FeatureCamera.Parameters onto one android.hardware.Camera.Parameters object. Standard
 * settings pass straight through, sizes are converted to the library's Size, and the burst, ZSL,
 * bracketing, ISO and viewfinder settings are read and written as string entries under fixed keys.
 * Nothing is cached: every getter reads the wrapped object and every setter writes it, so a change
 * shows at once through getAndroidParameters and reaches the device only when the object is passed
 * to setParameters. Missing extended keys fall back to the defaults given to getInt, or to false
 * in the boolean getters.
 */
package com.prirevik.camera;

import com.prirevik.base.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * FeatureCamera.Parameters over android.hardware.Camera.Parameters. The extended settings are
 * stored as key=value entries on the platform parameters, where the device reads them.
 */
public class FeatureCameraParameters implements FeatureCamera.Parameters {
    /**
     * ZSL state is written as on or off; the supported list under zsl-values is searched for on.
     */
    private static final String KEY_ZSL = "zsl";
    private static final String KEY_ZSL_VALUES = "zsl-values";
    /**
     * Burst count, retroactive count and interval are ints; their max and supported keys are only
     * read here, never written.
     */
    private static final String KEY_BURST_TOTAL = "burst-total-captures";
    private static final String KEY_MAX_BURST_TOTAL = "max-burst-total-captures";
    private static final String KEY_BURST_RETROACTIVE = "burst-retroactive-captures";
    private static final String KEY_MAX_BURST_RETROACTIVE = "max-burst-retroactive-captures";
    private static final String KEY_BURST_INTERVAL = "burst-capture-interval";
    private static final String KEY_BURST_INTERVAL_SUPPORTED = "burst-interval-supported";
    /**
     * Bracketing is stored as a comma-separated list of ints, for example -2,0,2.
     */
    private static final String KEY_EXPOSURE_BRACKETING = "exposure-bracketing";
    private static final String KEY_EXPOSURE_BRACKETING_SUPPORTED = "exposure-bracketing-supported";
    /**
     * ISO is stored and returned as raw strings with no parsing.
     */
    private static final String KEY_ISO = "iso";
    private static final String KEY_ISO_VALUES = "iso-values";
    private static final String KEY_CONT_VIEWFINDER = "cont-viewfinder";
    private static final String KEY_CONT_VIEWFINDER_SUPPORTED = "cont-viewfinder-supported";
    /**
     * Boolean flags compare exactly and case-sensitively, so only true or on count; TRUE, 1 or a
     * missing key read as false.
     */
    private static final String TRUE = "true";
    private static final String ON = "on";

    /**
     * Held, not copied: getAndroidParameters returns this same object, and every setter changes it
     * in place.
     */
    private final android.hardware.Camera.Parameters mParameters;

    public FeatureCameraParameters( final android.hardware.Camera.Parameters parameters ) {
        mParameters = parameters;
    }

    /**
     * Keeps null as null, so a size the platform does not report reads as null.
     */
    private static Size toSize( final android.hardware.Camera.Size size ) {
        return size == null ? null : new Size( size.width, size.height );
    }

    /**
     * Converts element by element in the same order; a null list stays null rather than becoming
     * empty.
     */
    private static List<Size> toSizes( final List<android.hardware.Camera.Size> sizes ) {
        if ( sizes == null ) {
            return null;
        }
        List<Size> result = new ArrayList<Size>( sizes.size() );
        for ( android.hardware.Camera.Size size : sizes ) {
            result.add( toSize( size ) );
        }
        return result;
    }

    /**
     * An int setting, or the given value when the device does not report the key.
     */
    private int getInt( final String key, final int defaultValue ) {
        String value = mParameters.get( key );
        // A present but non-numeric value makes Integer.parseInt throw NumberFormatException; the
        // default is used only when the key is absent.
        return value == null ? defaultValue : Integer.parseInt( value );
    }

    /**
     * Exact match: on reads true, while off, any other value or a missing key read false.
     */
    @Override public boolean getZeroShutterLag() { return ON.equals( mParameters.get( KEY_ZSL ) ); }
    @Override public void setZeroShutterLag( boolean zeroShutterLag ) { mParameters.set( KEY_ZSL, zeroShutterLag ? ON : "off" ); }
    @Override public boolean isZeroShutterLagSupported() {
        String values = mParameters.get( KEY_ZSL_VALUES );
        // A list such as off,on gives true; off alone or a missing key gives false.
        return values != null && values.contains( ON );
    }

    /**
     * Unset keys default to 1 total and 0 retroactive captures and an interval of 0; the max
     * getters default the same way, so a device that reports nothing shows a max of 1 total and 0
     * retroactive.
     */
    @Override public int getBurstTotalCaptures() { return getInt( KEY_BURST_TOTAL, 1 ); }
    /**
     * Written as ints, which the platform stores as strings that getInt parses back.
     */
    @Override public void setBurstTotalCaptures( final int totalCaptures ) { mParameters.set( KEY_BURST_TOTAL, totalCaptures ); }
    @Override public int getMaxBurstTotalCaptures() { return getInt( KEY_MAX_BURST_TOTAL, 1 ); }
    @Override public int getBurstRetroactiveCaptures() { return getInt( KEY_BURST_RETROACTIVE, 0 ); }
    @Override public void setBurstRetroactiveCaptures( final int retroactiveCaptures ) { mParameters.set( KEY_BURST_RETROACTIVE, retroactiveCaptures ); }
    @Override public int getMaxBurstRetroactiveCaptures() { return getInt( KEY_MAX_BURST_RETROACTIVE, 0 ); }
    @Override public int getBurstCaptureInterval() { return getInt( KEY_BURST_INTERVAL, 0 ); }
    @Override public void setBurstCaptureInterval( final int interval ) { mParameters.set( KEY_BURST_INTERVAL, interval ); }
    @Override public boolean isBurstIntervalSupported() { return TRUE.equals( mParameters.get( KEY_BURST_INTERVAL_SUPPORTED ) ); }

    /**
     * Always returns a list, never null: empty when the key is missing or empty, otherwise entries
     * are trimmed, so -2, 0 ,2 gives [-2, 0, 2].
     */
    @Override public List<Integer> getExposureBracketing() {
        List<Integer> result = new ArrayList<Integer>();
        String values = mParameters.get( KEY_EXPOSURE_BRACKETING );
        if ( values != null && !values.isEmpty() ) {
            for ( String value : values.split( "," ) ) {
                // A non-numeric entry makes Integer.valueOf throw, and so does an empty one, as in
                // 1,,2.
                result.add( Integer.valueOf( value.trim() ) );
            }
        }
        return result;
    }

    /**
     * Joins without spaces, adding a comma only between values: (-2, 0, 2) becomes -2,0,2; no
     * values writes an empty string, which getExposureBracketing reads back as an empty list.
     */
    @Override public void setExposureBracketing( int... values ) {
        StringBuilder joined = new StringBuilder();
        for ( int value : values ) {
            if ( joined.length() > 0 ) {
                joined.append( ',' );
            }
            joined.append( value );
        }
        mParameters.set( KEY_EXPOSURE_BRACKETING, joined.toString() );
    }

    @Override public boolean isExposureBracketingSupported() { return TRUE.equals( mParameters.get( KEY_EXPOSURE_BRACKETING_SUPPORTED ) ); }
    /**
     * Returned as the raw string the device reports, not split into a list.
     */
    @Override public String getSupportedIso() { return mParameters.get( KEY_ISO_VALUES ); }
    @Override public String getIso() { return mParameters.get( KEY_ISO ); }
    @Override public void setIso( final String iso ) { mParameters.set( KEY_ISO, iso ); }
    @Override public boolean isContViewfinderSupported() { return TRUE.equals( mParameters.get( KEY_CONT_VIEWFINDER_SUPPORTED ) ); }
    @Override public boolean getContViewfinder() { return TRUE.equals( mParameters.get( KEY_CONT_VIEWFINDER ) ); }
    /**
     * Writes true or false, the exact strings getContViewfinder compares against.
     */
    @Override public void setContViewfinder( final boolean contViewfinder ) { mParameters.set( KEY_CONT_VIEWFINDER, String.valueOf( contViewfinder ) ); }

    /**
     * The same object this wrapper writes into, so edits through either side show in the other.
     */
    @Override public android.hardware.Camera.Parameters getAndroidParameters() { return mParameters; }

    /**
     * Zoom getters read this object as it was fetched, so a wrapper obtained before a smooth zoom
     * does not show the zoom reached; fetch new parameters to see it.
     */
    @Override public int getZoom() { return mParameters.getZoom(); }
    @Override public boolean isZoomSupported() { return mParameters.isZoomSupported(); }
    @Override public boolean isSmoothZoomSupported() { return mParameters.isSmoothZoomSupported(); }
    @Override public void setZoom( int value ) { mParameters.setZoom( value ); }
    @Override public List<Integer> getZoomRatios() { return mParameters.getZoomRatios(); }
    @Override public int getMaxZoom() { return mParameters.getMaxZoom(); }

    @Override public List<String> getSupportedSceneModes() { return mParameters.getSupportedSceneModes(); }
    @Override public void setSceneMode( String value ) { mParameters.setSceneMode( value ); }
    @Override public String getSceneMode() { return mParameters.getSceneMode(); }

    /**
     * Platform sizes are converted to Size; the int and string lists from the other getters are
     * the platform's lists, returned as they come.
     */
    @Override public List<Size> getSupportedPreviewSizes() { return toSizes( mParameters.getSupportedPreviewSizes() ); }
    @Override public void setPreviewSize( int width, int height ) { mParameters.setPreviewSize( width, height ); }
    @Override public Size getPreviewSize() { return toSize( mParameters.getPreviewSize() ); }
    @Override public List<Integer> getSupportedPreviewFormats() { return mParameters.getSupportedPreviewFormats(); }
    @Override public void setPreviewFormat( int pixel_format ) { mParameters.setPreviewFormat( pixel_format ); }
    @Override public int getPreviewFormat() { return mParameters.getPreviewFormat(); }
    /**
     * Frame-rate calls use the platform's deprecated single-rate API; the annotation only silences
     * the warning.
     */
    @SuppressWarnings( "deprecation" )
    @Override public List<Integer> getSupportedPreviewFrameRates() { return mParameters.getSupportedPreviewFrameRates(); }
    @SuppressWarnings( "deprecation" )
    @Override public void setPreviewFrameRate( int fps ) { mParameters.setPreviewFrameRate( fps ); }
    @SuppressWarnings( "deprecation" )
    @Override public int getPreviewFrameRate() { return mParameters.getPreviewFrameRate(); }

    @Override public List<Size> getSupportedJpegThumbnailSizes() { return toSizes( mParameters.getSupportedJpegThumbnailSizes() ); }
    @Override public void setJpegThumbnailSize( int width, int height ) { mParameters.setJpegThumbnailSize( width, height ); }
    @Override public Size getJpegThumbnailSize() { return toSize( mParameters.getJpegThumbnailSize() ); }
    @Override public void setJpegThumbnailQuality( int quality ) { mParameters.setJpegThumbnailQuality( quality ); }
    @Override public int getJpegThumbnailQuality() { return mParameters.getJpegThumbnailQuality(); }
    @Override public void setJpegQuality( int jpeg_quality ) { mParameters.setJpegQuality( jpeg_quality ); }
    @Override public int getJpegQuality() { return mParameters.getJpegQuality(); }

    @Override public List<Integer> getSupportedPictureFormats() { return mParameters.getSupportedPictureFormats(); }
    @Override public void setPictureFormat( int pictureFormat ) { mParameters.setPictureFormat( pictureFormat ); }
    @Override public int getPictureFormat() { return mParameters.getPictureFormat(); }
    @Override public List<Size> getSupportedPictureSizes() { return toSizes( mParameters.getSupportedPictureSizes() ); }
    @Override public void setPictureSize( int width, int height ) { mParameters.setPictureSize( width, height ); }
    @Override public Size getPictureSize() { return toSize( mParameters.getPictureSize() ); }

    @Override public List<String> getSupportedFocusModes() { return mParameters.getSupportedFocusModes(); }
    @Override public String getFocusMode() { return mParameters.getFocusMode(); }
    @Override public void setFocusMode( String focusMode ) { mParameters.setFocusMode( focusMode ); }
    @Override public float getFocalLength() { return mParameters.getFocalLength(); }
    @Override public float getHorizontalViewAngle() { return mParameters.getHorizontalViewAngle(); }
    @Override public float getVerticalViewAngle() { return mParameters.getVerticalViewAngle(); }

    @Override public List<String> getSupportedAntibanding() { return mParameters.getSupportedAntibanding(); }
    @Override public String getAntibanding() { return mParameters.getAntibanding(); }
    @Override public void setAntibanding( String value ) { mParameters.setAntibanding( value ); }
    @Override public List<String> getSupportedWhiteBalance() { return mParameters.getSupportedWhiteBalance(); }
    @Override public void setWhiteBalance( String wb ) { mParameters.setWhiteBalance( wb ); }
    @Override public String getWhiteBalance() { return mParameters.getWhiteBalance(); }
    @Override public List<String> getSupportedColorEffects() { return mParameters.getSupportedColorEffects(); }
    @Override public void setColorEffect( String value ) { mParameters.setColorEffect( value ); }
    @Override public String getColorEffect() { return mParameters.getColorEffect(); }
    @Override public List<String> getSupportedFlashModes() { return mParameters.getSupportedFlashModes(); }
    @Override public String getFlashMode() { return mParameters.getFlashMode(); }
    @Override public void setFlashMode( String value ) { mParameters.setFlashMode( value ); }

    @Override public float getExposureCompensationStep() { return mParameters.getExposureCompensationStep(); }
    @Override public int getExposureCompensation() { return mParameters.getExposureCompensation(); }
    @Override public void setExposureCompensation( int value ) { mParameters.setExposureCompensation( value ); }
    @Override public int getMaxExposureCompensation() { return mParameters.getMaxExposureCompensation(); }
    @Override public int getMinExposureCompensation() { return mParameters.getMinExposureCompensation(); }

    /**
     * Rotation and GPS values are only written into this object; they affect pictures once
     * setParameters applies it.
     */
    @Override public void setRotation( int rotation ) { mParameters.setRotation( rotation ); }
    @Override public void removeGpsData() { mParameters.removeGpsData(); }
    @Override public void setGpsTimestamp( long timestamp ) { mParameters.setGpsTimestamp( timestamp ); }
    @Override public void setGpsLatitude( double latitude ) { mParameters.setGpsLatitude( latitude ); }
    @Override public void setGpsLongitude( double longitude ) { mParameters.setGpsLongitude( longitude ); }
    @Override public void setGpsAltitude( double altitude ) { mParameters.setGpsAltitude( altitude ); }
    @Override public void setGpsProcessingMethod( String processing_method ) { mParameters.setGpsProcessingMethod( processing_method ); }

    @Override public void remove( String key ) { mParameters.remove( key ); }
    @Override public String get( String key ) { return mParameters.get( key ); }
    /**
     * The public one-argument getInt goes to the platform with no default, unlike the private
     * two-argument overload used by the burst getters.
     */
    @Override public int getInt( String key ) { return mParameters.getInt( key ); }
    @Override public void set( String key, int value ) { mParameters.set( key, value ); }
    @Override public void set( String key, String value ) { mParameters.set( key, value ); }
    /**
     * Replaces entries from a flattened key=value string; flatten produces that form, including
     * the extended keys written above.
     */
    @Override public void unflatten( String flattened ) { mParameters.unflatten( flattened ); }
    @Override public String flatten() { return mParameters.flatten(); }
}
