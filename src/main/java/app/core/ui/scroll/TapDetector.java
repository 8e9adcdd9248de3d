package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Detects a tap: one finger down and up again within the touch slop, in less than the long-press
 * time, on an event that no handler before it used up.
 */
public class TapDetector extends GestureHandler {
    private PointF down = null;
    private long downTime = 0;

    @Override
    protected void onStart(View view, boolean restart) {
        down = null;
    }

    @Override
    protected void handleTouch(View view, MotionEvent event, boolean consumed, GestureListener listener) {
        // A listener that is not a TapListener, or an event an earlier handler used, ends
        // detection for this gesture.
        if (!(listener instanceof TapListener) || consumed) {
            setDetecting(false);
            return;
        }
        // The first pointer, in the coordinates of the event as handed over.
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = point;
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down seen since the start, or one beyond the slop in pixels,
                // means no tap.
                if (down == null || PointF.length(point.x - down.x, point.y - down.y) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    setDetecting(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A press held as long as a long press is not a tap.
                if (down != null && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                    ((TapListener) listener).onTap(this, view, point);
                    // Marks the event used, so later handlers see it taken.
                    setConsumed(true);
                }
                setDetecting(false);
                break;
            default:
                // Any other action, such as a second pointer or a cancel, ends detection.
                setDetecting(false);
                break;
        }
    }
}
