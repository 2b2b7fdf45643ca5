package com.prirevik.camera;

import android.util.Log;

/**
 * ImageFilter progress indicator, this class is used in conjunction with
 * a iamge filter that knows its steps.
 * This is based on a very rough yet dynamic progress system
 * @hide
 */
public class FeatureRenderingProgress {

	// TAG for debugging.
	private static final String TAG = "PrirevikCameraFramework";
	
	// When we start rendering at the 0% progress with play a assumption that we're making
	// 10% progress per second. We will adjust this assumption as the rendering continues
	private static final float INITIAL_PROGRESS_SPEED = 0.0001f; // 10% per second.
	    
    public interface ProgressIndicator {

        public float[] getRenderingStepWorkloadHints();
        public int getRenderingStepTotalCnt();
        public int getCurrentRenderingStep();

        /**
         * Get the current estimated rendering progress the value will always be between this range
         * 0.0f - 1.0f
         * @return current estimated rendering progress range 0.0f - 1.0f
         */
        public float getEstimatedRenderingProgress();

    }

	// The workload hints, these stepCnt to indicate how much work each step will take.
	// The range of this is 0.0 - 1.0.
	// When these hints are added up it should and will become precisely 1.0.
	private float[] mRenderingStepWorkloadHints = null;
	
	// The current rendering step, -1 indicates that the rendering has not started or 
	// is just about to start.
	private int mCurRenderingStep = -1;
	
    // The default progress speed needs to be slow but realistic.
	private float mDefaultProgressSpeed = INITIAL_PROGRESS_SPEED;
	
	// The estimated rendering speed.
	// This will start of by indicating the assumed speed and if the 
	// real speed starts to deviate from this.
	// The progress speed values will be updated.
	private float mEstimatedProgressSpeed = 0.0f;
	
	// The current total rendering time.
	// This is reset when the rendering is reset or finished and keeps adding up as 
	// the rendering steps progress.
	private long mCurRenderingTime = 0;
	
	// Current step start time. This value is used to check when we expect each 
	// step to be complete so we can pass forward the rendering idicator.
	private long mCurStepStartTime = 0;
	
	// The current step start progress.
	// This is the previous value of mCurStepEndProgress.
	// It indicates the progress has become once the previous step 
	// is complete.
	private float mCurStepStartProgress = 0;
	
	// The current step end progress.
	// This is the progress at the next step start progress value.
	// At this value, we assume that this step is complete.
	private float mCurStepEndProgress = 0;
	

	/**
	 * Progress indicator constructor.
	 * @param workloadHints the workloadHints, see getStepWorkloadHints
	 */
	public FeatureRenderingProgress(float[] workloadHints) {
		// Set given values.
		mRenderingStepWorkloadHints = workloadHints;	
	}
	
	/**
	 * An extended progress indicator constructor which gives a bit more
	 * extended functionality.
	 * @param workloadHints the workloadHints, see getStepWorkloadHints
	 * @param defaultProgressSpeed the default assumed progress speed.
	 */
	public FeatureRenderingProgress(float[] workloadHints, float defaultProgressSpeed) {
	    // Set given values.
		mRenderingStepWorkloadHints = workloadHints;
		
		// Set given progress speed.
		mDefaultProgressSpeed = defaultProgressSpeed;
	}

	/**
	 * Gets the step workload hints array. The idea behind the workloadhints
	 * is that different steps in the rendering process may take different
	 * amount of time. We can thus estimate the progress bast on the ammount
	 * of work a given step will/should to.
	 * 
	 * The values must be 0.0 - 1.0. They must also add up to 1.0.
	 * The length of this array will also be the total amounts of steps (getStepTotalCnt()  ).
	 */
	public float[] getStepWorkloadHints(){
		// Returns the stored array itself, so writes to it change the hints this indicator uses.
		return mRenderingStepWorkloadHints;
	}
	
	/**
	 * Gets a given step work load hint
	 * @param stepIndex the step index, 0 -> total step count
	 */
	public float getStepWorkloadHint(int stepIndex){
		return mRenderingStepWorkloadHints[stepIndex];
	}
	
	/**
	 * Gets the workload hint of the current rendering step.
	 * @return the current step workload hint.
	 */
	public float getCurrentStepWorkloadHint() {
		// Throws ArrayIndexOutOfBoundsException before begin (step -1) and after finish (step
		// equals the hint count).
		return mRenderingStepWorkloadHints[mCurRenderingStep];
	}	
		
	/**
	 * Gets the total step count.
	 * @return the total number of steps.
	 */
	public int getStepTotalCnt() {
		if (mRenderingStepWorkloadHints != null) {
			return mRenderingStepWorkloadHints.length;
		} else {
			return 0;
		}		
	}
	
	/**
	 * Get the current rendering step.
	 * @return the current rendering step, if the value is greater than getStepTotalCnt()-1
	 * then the rendering is complete.
	 */
	public int getCurrentStep() {
		// Returns -1 before begin, and the hint count once endStep reaches the end or finish runs.
		return mCurRenderingStep;
	}

	
	/**
	 * Gets the current progress.
	 * The value is within 1.0f -> 0f.
	 * @return the current progress.
	 */
	public float getEstimatedRenderingProgress() {		
		float curStepStartProgress = 0;
		float curStepEndProgress = 0;
		float curProgressSpeed = 0;		
		long curStepStartTime = 0;
		
		// Save current progress values in local parameters.
		// This is just so we don't end up get values which are not representable 
		// by the rendering progress.
		synchronized (this)
        {
			// Copied under the lock so the four values come from one consistent state. The time
			// arithmetic below then runs without holding the lock.
			curStepStartProgress = mCurStepStartProgress;
	        curStepEndProgress = mCurStepEndProgress;
	        
	        // A measured speed is used once updateEstimatedSpeed has made it positive. Speeds are
	        // progress per millisecond: the default 0.0001 over 1000 ms adds 0.1, i.e. 10% per
	        // second.
	        curProgressSpeed = (mEstimatedProgressSpeed>0) ? mEstimatedProgressSpeed : mDefaultProgressSpeed;
	        curStepStartTime = mCurStepStartTime;	        
        }
		
		float estimatedProgress = curStepStartProgress;
		// No extrapolation once progress is at 1.0, or while the step start time is 0, meaning
		// startStep has not been called for the current step.
		if ((curStepStartProgress < 1.0f) && (curStepStartTime > 0) && (curProgressSpeed > 0)) {			
			long elapsedTime = System.currentTimeMillis() - curStepStartTime;
			// Example: a step from 0.2 to 0.5, speed 0.0001 and 2000 ms elapsed add 0.2, giving an
			// estimate of 0.4.
			float addedProgress = curProgressSpeed * elapsedTime;
			if (addedProgress >= curStepEndProgress - curStepStartProgress) {
				// Capping just below the step end keeps the estimate from reaching it before
				// endStep confirms the step. After 5000 ms the 0.5 is cut to 0.29, giving 0.49.
				addedProgress = (curStepEndProgress - curStepStartProgress) - 0.01f; // Never actually reach the full step end.
			}
			estimatedProgress = curStepStartProgress + addedProgress;			
		}
				
		return estimatedProgress;		
	}
	
	/**
	 * Update the estimated rendering speed.
	 * This updates the speed based on how much work is done, while keeping the time
	 * constant.
	 * @param workload the workload done since last update.
	 * @param elapsedTime the time elapsed since last update.
	 */
	public void updateEstimatedSpeed(float workload, long elapsedTime) {
		synchronized (this)
        {				
			// Keeps the divisor below positive, so the division never divides by zero. It is checked
			// under the lock, so a concurrent reset or finish cannot zero the time in between.
			if (mCurRenderingTime + elapsedTime <= 0) {
				// If the time is negative or 0, we don't update the value,
				// while it may in theory be 0 but it's also very likly to be a bug
				// with the implementation so there shall be no update.
				return;
			}
			// Time-weighted average, where old speed times old time is the work done so far.
			// Example: 0.0001 over 1000 ms is 0.1, and adding 0.2 over another 1000 ms gives 0.3 /
			// 2000 = 0.00015.
			mEstimatedProgressSpeed = ((mEstimatedProgressSpeed * mCurRenderingTime) +
									  workload) / (mCurRenderingTime + elapsedTime);
			mCurRenderingTime = mCurRenderingTime + elapsedTime;
        }
	}
	
	/**
	 * Called at the start of a given rendering step, will set the current step
	 * start time which is used to estimate the ETA of a given step.
	 * @param stepNum the rendering step being started.
	 * @param startTime the start time for this rendering step.
	 */
	public void startStep( int stepNum, long startTime ) {
		synchronized (this)
		{
			// Only the current step can be started, and calls for any other step are ignored. Call
			// this after begin or endStep has moved to stepNum.
			if (mCurRenderingStep == stepNum) {
				mCurStepStartTime = startTime;
				Log.d(TAG, "rendering step [" + stepNum + "] : start..." );
			}
		}
	}
	
	/**
	 * Set the next rendering step.
	 * The is one step up to this point
	 * @param stepNum the step index to reach at.
	 */
	public void endStep( int stepNum ) {
		// Default, we just take the last step and end that one.
		if (stepNum > mRenderingStepWorkloadHints.length) {
			// A value equal to the hint count means rendering is complete, so larger values are
			// clamped to it.
			stepNum = mRenderingStepWorkloadHints.length;			
		}
		synchronized (this)
		{
			if (mCurRenderingStep < 0) {
				// If the rendering hasn't been started/set, assume that its at step 0
				mCurRenderingStep = 0;
			}
			int stepCnt = stepNum - mCurRenderingStep;
			if (stepCnt <= 0) {
				// There was some weird indexing used or there may be a bug.
				// in any case there is nothing we can do.
				return;				
			}
						
			// Update the step start progress.
			// This is easy enough, as each workloadhint is a percentage
			// value thus we can just add the the values to get our progress.			
			for (int step = mCurRenderingStep; step < stepNum; ++step) {
				// Skipped steps add all their hints. With {0.2, 0.3, 0.5}, going from step 0 to 2
				// sets start to 0.5 and end to 1.0.
				mCurStepStartProgress += mRenderingStepWorkloadHints[step];
			}	
			
			// Reset the step start time, for now.
			mCurStepStartTime = 0;
			
			// Update the that current step.
			mCurRenderingStep = stepNum;
			
			// We assume that we can reach 100% & rendering is complete if
			// we have reached end of the workload hints array.
			if (mCurRenderingStep < mRenderingStepWorkloadHints.length) {													
				// The start time was just zeroed, so the estimate holds at the step start until
				// startStep is called for this step.
				mCurStepEndProgress = mCurStepStartProgress + mRenderingStepWorkloadHints[mCurRenderingStep];				
			} else {
				// We're at the last step, set all progress to 1.0f.
				mCurStepStartProgress = 1.0f;
				// Set exactly, so float rounding in the summed hints cannot leave progress short
				// of 1.0.
				mCurStepEndProgress = 1.0f;				
			}
		}
				
		Log.d(TAG, "rendering step [" + mCurRenderingStep + "] : set!" );
	}
	
	public void reset() {
		synchronized (this)
        {
			// Reset all parameters, so progress starts from the start.
			mCurRenderingStep = -1;
			mCurRenderingTime = 0;
			mCurStepStartTime = 0;
	        mCurStepStartProgress = 0;
	        mCurStepEndProgress = 0;
	        mEstimatedProgressSpeed = 0;
        }		
	}
	
	/**
	 * Begin the rendering, this will reset the current state if the indicator has been used before
	 * before producing does indicator readings from step 0.
	 */
	public void begin() {
		synchronized (this)
        {
			// reset locks the same monitor. Java monitors are reentrant, so this nested call does
			// not block.
			reset();
			
			// Needs at least one hint, because an empty array makes the read below throw.
			mCurRenderingStep = 0;
			
			// Set the initial step end progress.
			mCurStepEndProgress = mRenderingStepWorkloadHints[mCurRenderingStep];
			
			Log.d(TAG, "rendering begin at [" + mCurRenderingStep + "]" );
        }		
	}
	
	/**
	 * Finish the rendering. This will generate a 1.00f (100 %) progress report and move past the last step. 
	 */
	public void finish() {
		// The estimated speed is kept, but with the rendering time at 0 the next
		// updateEstimatedSpeed gives it zero weight and replaces it.
		synchronized (this)
        {
			// Set all parameters to the finished state.
			mCurRenderingTime = 0;
			mCurStepStartTime = 0;
	        mCurStepStartProgress = 1.0f;
	        mCurStepEndProgress = 1.0f;		        
			mCurRenderingStep = mRenderingStepWorkloadHints.length;

			Log.d(TAG, "rendering finished at [" + mCurRenderingStep + "]" );
        }		
	}
}
