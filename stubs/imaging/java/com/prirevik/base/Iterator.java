// Stand-in for the imaging library (com.prirevik.base/.stream/.caps), written for this project.
package com.prirevik.base;

/**
 * A piece of work (a decode, a render) that runs on the first step.
 */
public abstract class Iterator {
    private boolean mDone;
    private Object mObject;

    /**
     * Does the work the first time it is called; later calls do nothing.
     *
     * @param unused not used, callers pass 0
     */
    public void step(int unused) {
        if (!mDone) {
            mObject = run();
            mDone = true;
        }
    }

    /** @return what the work made, or null before the first step */
    public Object getObject() {
        return mObject;
    }

    /** Does the work and returns its result. */
    protected abstract Object run();
}
