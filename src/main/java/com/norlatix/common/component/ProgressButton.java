/*
 * Disables the button for the time of the work, then gives it back the enabled state it had
 * before.
 */
package com.norlatix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A button that takes no second click while the work it started is in progress. */
public class ProgressButton extends Button {
    private boolean mInProgress;
    private boolean mEnabledBefore;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        // Repeated calls are ignored, so the state kept is the one from before the first call; a
        // button disabled before stays disabled after stopProgress.
        if (!mInProgress) {
            mInProgress = true;
            mEnabledBefore = isEnabled();
            setEnabled(false);
        }
    }

    public void stopProgress() {
        if (mInProgress) {
            mInProgress = false;
            setEnabled(mEnabledBefore);
        }
    }

    public boolean isInProgress() {
        return mInProgress;
    }
}
