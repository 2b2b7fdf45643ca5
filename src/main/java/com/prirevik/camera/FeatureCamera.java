/*
 * Extends the camera contract with tuning for zero shutter lag, burst capture, exposure
 * bracketing, ISO and a continuous viewfinder, exposed through a nested Parameters type. It also
 * adds calls to set a Feature, add or remove Plugin objects, and attach or detach an
 * android.hardware.Camera.
 */
package com.prirevik.camera;

import java.util.List;

/**
 * Feature Camera
 */
public interface FeatureCamera extends Camera {
    public interface Parameters extends Camera.Parameters {

        public boolean getZeroShutterLag();
        public void setZeroShutterLag( boolean zeroShutterLag );
        public boolean isZeroShutterLagSupported();

        public int getBurstTotalCaptures(  );
        public void setBurstTotalCaptures( final int totalCaptures );
        public int getMaxBurstTotalCaptures(  );
        public int getBurstRetroactiveCaptures(  );
        public void setBurstRetroactiveCaptures( final int retroactiveCaptures );
        public int getMaxBurstRetroactiveCaptures(  );
        public int getBurstCaptureInterval(  );
        public void setBurstCaptureInterval( final int interval );
        public boolean isBurstIntervalSupported(  );

        public List<Integer> getExposureBracketing(  );
        public void setExposureBracketing( int... values );
        public boolean isExposureBracketingSupported(  );
        /**
         * Returns a single String, unlike the List results that the other getSupported methods in
         * Camera.Parameters return.
         */
        public String getSupportedIso( );
        public String getIso(  );
        public void setIso( final String iso );
        public boolean isContViewfinderSupported(  );
        public boolean getContViewfinder(  );
        public void setContViewfinder( final boolean contViewfinder );
    }

    public void setFeature( Feature feature );

    public void addPlugin( Plugin plugin );
    public void removePlugin( Plugin plugin );
    public void attachCamera( android.hardware.Camera camera );
    public void detachCamera();

    /**
     * Narrows the inherited return type, so callers reach the extended settings without casting.
     */
    @Override public FeatureCamera.Parameters getParameters();
}
