/*
 * Reports a fling when a press ends. Each event seen while detecting is fed to a VelocityTracker
 * and the down point is kept. On the up event, the listener's onFling gets the up point and the
 * velocity, but only if the finger ended at least threshold pixels from the down and its speed
 * reaches the minimum velocity. An up or a cancel stops detection, and onStart recycles the
 * tracker so each gesture measures only its own events.
 */
package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Detects how a press that moved ends: when the finger leaves at least the threshold away from
 * where it went down, at the minimum velocity or faster, it reports that velocity (a fling).
 */
public class LongPressDetector extends GestureHandler {
    private VelocityTracker tracker = null;
    private PointF down = null;
    /**
     * Zero lets any up with a known down pass the distance test.
     */
    private float threshold = 0f;
    /**
     * A negative value means the system's scaled minimum fling velocity is used.
     */
    private float minVelocity = -1f;

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /** Pixels a second; until set, the system's least fling velocity. */
    public void setMinVelocity(float minVelocity) {
        this.minVelocity = minVelocity;
    }

    @Override
    protected void onStart(View view, boolean restart) {
        if (tracker != null) {
            // After recycle the field must be null so that handleTouch obtains a fresh tracker.
            tracker.recycle();
            tracker = null;
        }
        down = null;
    }

    @Override
    protected void handleTouch(View view, MotionEvent event, boolean consumed, GestureListener listener) {
        // The consumed flag is not checked, so events an earlier handler used up are still
        // tracked.
        if (!(listener instanceof LongPressListener)) {
            setDetecting(false);
            return;
        }
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(event);
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = point;
                break;
            case MotionEvent.ACTION_UP:
                if (down != null && PointF.length(point.x - down.x, point.y - down.y) >= threshold) {
                    // Units of 1000 give pixels a second. A velocity of (300, 400) has length 500,
                    // which is compared against least.
                    tracker.computeCurrentVelocity(1000);
                    PointF velocity = new PointF(tracker.getXVelocity(), tracker.getYVelocity());
                    float least = minVelocity >= 0 ? minVelocity : ViewConfiguration.get(view.getContext()).getScaledMinimumFlingVelocity();
                    if (velocity.length() >= least) {
                        ((LongPressListener) listener).onFling(this, view, point, velocity);
                    }
                }
                setDetecting(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                setDetecting(false);
                break;
            default:
                // Moves and other pointer actions land here; if the down was missed, the first
                // such point becomes the origin for the distance test.
                if (down == null) {
                    down = point;
                }
                break;
        }
    }
}
