package app.reader.core.ui.reading;

import android.os.SystemClock;

/**
 * Tells whether an ad dialog was closed at once after it came up (within a second of the reset),
 * too soon for the reader to have read it.
 */
public class DialogCloseTracker {
    static final long QUICK_CLOSE_MILLIS = 1000;
    /**
     * Stays -1 until the first reset, so isTriggered is false while the dialog has never come up.
     */
    private long shownAt = -1;

    /** Marks the moment that the dialog comes up. */
    public void reset() {
        shownAt = SystemClock.elapsedRealtime();
    }

    public boolean isTriggered() {
        // Uses elapsedRealtime, which only moves forward, so changing the wall clock cannot
        // trigger this or hide it.
        return shownAt >= 0 && SystemClock.elapsedRealtime() - shownAt < QUICK_CLOSE_MILLIS;
    }
}
