/*
 * Detects a long press by posting a delayed runnable to the pressed view on the down event and
 * reporting the down point if it runs while the handler is still detecting. A move beyond the
 * touch slop, any other action, an event an earlier handler used up, or a listener that is not the
 * nested LongPressListener cancels the runnable and stops detection. onStart clears any pending
 * runnable so a new gesture never inherits an old timer.
 */
package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The long-press detector of a ScrollController: a finger held within the touch slop for the
 * long-press time, on an event that no handler before it used up.
 */
public class DownloadServiceApi extends GestureHandler {
    public interface LongPressListener extends GestureListener {
        void onLongPress(View view, PointF point);
    }

    private PointF down = null;
    private View pressedView = null;
    private Runnable pending = null;

    /**
     * The view is kept because removeCallbacks must run on the same view the runnable was posted
     * to; both fields are cleared even when nothing was pending.
     */
    private void cancelPending() {
        if (pending != null && pressedView != null) {
            pressedView.removeCallbacks(pending);
        }
        pending = null;
        pressedView = null;
    }

    @Override
    protected void onStart(View view, boolean restart) {
        cancelPending();
        down = null;
    }

    @Override
    protected void handleTouch(final View view, MotionEvent event, boolean consumed, GestureListener listener) {
        if (!(listener instanceof LongPressListener) || consumed) {
            cancelPending();
            setDetecting(false);
            return;
        }
        final LongPressListener longPressListener = (LongPressListener) listener;
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = point;
                final PointF pressed = point;
                pressedView = view;
                // The runnable clears pending first so a later cancelPending does not try to
                // remove a callback that already ran, and it reports only if detection is still
                // on.
                pending = () -> {
                    pending = null;
                    if (isDetecting()) {
                        setDetecting(false);
                        longPressListener.onLongPress(view, pressed);
                    }
                };
                view.postDelayed(pending, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no recorded down also cancels. With a slop of 8 px, a down at (0,0)
                // and a move to (6,6) gives about 8.49, so the press is cancelled.
                if (down == null || PointF.length(point.x - down.x, point.y - down.y) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    cancelPending();
                    setDetecting(false);
                }
                break;
            default:
                cancelPending();
                setDetecting(false);
                break;
        }
    }
}
