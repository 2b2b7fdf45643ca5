/*
 * Checks how FeatureRenderingProgress turns per-step workload hints (here 0.2, 0.3 and 0.5 of the
 * work) and elapsed time into an estimated fraction done. Each test calls begin first. startStep
 * gives a step its start time, endStep moves past steps, updateEstimatedSpeed feeds measured
 * speeds, and finish and reset end the run and start it over. ago builds start times in the past
 * from the wall clock, so the elapsed time is known without waiting.
 */
package com.prirevik.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class FeatureRenderingProgressTest {
    private final FeatureRenderingProgress progress = new FeatureRenderingProgress( new float[] { 0.2f, 0.3f, 0.5f } );

    private long ago( long millis ) {
        return System.currentTimeMillis() - millis;
    }

    @Test
    public void estimateGrowsAtTheDefaultSpeedOnlyForTheStartedStepAndStaysBelowItsEnd() {
        progress.begin();
        assertEquals( 0, progress.getCurrentStep() );
        // Starting step 1 while step 0 is current adds nothing, because only the current step's
        // elapsed time counts.
        progress.startStep( 1, ago( 1000 ) );
        assertEquals( 0f, progress.getEstimatedRenderingProgress(), 0f );

        progress.startStep( 0, ago( 1000 ) );
        // One second at hint 0.2 gives about 0.1, so the default speed is near 0.1 of all the work
        // per second. Five seconds would give 0.5, past step 0's end at 0.2, so the estimate is
        // held at 0.19.
        assertEquals( 0.1f, progress.getEstimatedRenderingProgress(), 0.01f );
        progress.startStep( 0, ago( 5000 ) );
        assertEquals( 0.19f, progress.getEstimatedRenderingProgress(), 0.001f );
    }

    @Test
    public void endStepAddsTheHintsOfSkippedStepsIgnoresGoingBackAndClampsAtTheEnd() {
        progress.begin();
        // Ending at step 2 from step 0 adds the hints of steps 0 and 1, so 0.2 + 0.3 = 0.5, and
        // makes step 2 current.
        progress.endStep( 2 );
        assertEquals( 2, progress.getCurrentStep() );
        assertEquals( 0.5f, progress.getEstimatedRenderingProgress(), 0.0001f );
        progress.startStep( 2, ago( 10000 ) );
        assertEquals( 0.99f, progress.getEstimatedRenderingProgress(), 0.001f );

        progress.endStep( 1 );
        assertEquals( 2, progress.getCurrentStep() );

        // Index 9 is past the last step, so the current step stops at 3, the number of hints, and
        // progress is exactly 1.
        progress.endStep( 9 );
        assertEquals( 3, progress.getCurrentStep() );
        assertEquals( 1f, progress.getEstimatedRenderingProgress(), 0f );
    }

    @Test
    public void measuredSpeedReplacesTheDefaultAsATimeWeightedAverage() {
        progress.begin();
        // A weight of 0 adds nothing, so after one second the speed is 0.15. Adding 0.09 over
        // another 1000 ms averages to (0.15 + 0.09) / 2 = 0.12.
        progress.updateEstimatedSpeed( 0.2f, 0 );
        progress.updateEstimatedSpeed( 0.15f, 1000 );
        progress.startStep( 0, ago( 1000 ) );
        assertEquals( 0.15f, progress.getEstimatedRenderingProgress(), 0.01f );
        progress.updateEstimatedSpeed( 0.09f, 1000 );
        assertEquals( 0.12f, progress.getEstimatedRenderingProgress(), 0.005f );
    }

    @Test
    public void finishReachesOneAndResetStartsOver() {
        progress.begin();
        progress.finish();
        assertEquals( 3, progress.getCurrentStep() );
        assertEquals( 1f, progress.getEstimatedRenderingProgress(), 0f );
        progress.reset();
        assertEquals( -1, progress.getCurrentStep() );
        assertEquals( 0f, progress.getEstimatedRenderingProgress(), 0f );
    }

    /**
     * Before begin there is no valid current step (reset gives -1), so the hint lookup falls
     * outside the array.
     */
    @Test( expected = ArrayIndexOutOfBoundsException.class )
    public void currentStepHintNeedsBegin() {
        progress.getCurrentStepWorkloadHint();
    }
}
