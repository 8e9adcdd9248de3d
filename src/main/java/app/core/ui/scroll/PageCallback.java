package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The gesture dispatcher of a ScrollController: it hands each touch event of a view to its
 * handlers in turn, telling the later ones when an earlier one used the event up, and tells the
 * listener where touches go down, come up or are cancelled. Once a handler intercepts, it alone
 * sees the rest of the gesture.
 */
public class PageCallback {
    private final ArrayList<GestureHandler> detectors = new ArrayList<>();
    private GestureListener listener = null;
    private GestureHandler interceptor = null;
    private MotionEvent interceptedEvent = null;
    /**
     * No real event time equals this, so nothing matches before the first intercept.
     */
    private long interceptedTime = Long.MIN_VALUE;
    private int interceptedAction = -1;
    private boolean interceptedResult = false;

    public void addDetector(GestureHandler detector) {
        detectors.add(detector);
    }

    /** The listener that the handlers report to. */
    public void addListener(GestureListener listener) {
        // This replaces the one listener. With null, the handlers' listener-type checks fail and
        // they stop detecting.
        this.listener = listener;
    }

    /** Feeds an event that the view group sees before its children; true once a handler intercepts. */
    public boolean onInterceptTouchEvent(View view, MotionEvent event) {
        // The event is handled first. Then it and its result are stored, so the same event
        // arriving at onTouch returns that result instead of running the handlers twice.
        boolean result = onTouch(view, event);
        interceptedEvent = event;
        interceptedTime = event.getEventTime();
        interceptedAction = event.getActionMasked();
        interceptedResult = result;
        return interceptor != null;
    }

    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // Identity alone is not enough, because event objects are reused. After one match the
        // record is cleared, so an event is skipped at most once.
        if (event == interceptedEvent && action == interceptedAction && event.getEventTime() == interceptedTime) {
            interceptedEvent = null;
            interceptedTime = Long.MIN_VALUE;
            interceptedAction = -1;
            return interceptedResult;
        }
        PointF point = new PointF(event.getX(), event.getY());
        if (action == MotionEvent.ACTION_DOWN) {
            // The handlers reset before the listener hears the down, so a new gesture never sees
            // the last one's state.
            reset(view);
            if (listener != null) {
                listener.onTouchDown(view, point);
            }
        }
        boolean consumed = false;
        boolean detecting = false;
        // The loop runs over a copy, so a handler may add handlers during dispatch; those added
        // first see the next event.
        for (GestureHandler detector : new ArrayList<>(detectors)) {
            // Once a handler intercepts, the handlers after it in this same loop are skipped too.
            if (interceptor != null && interceptor != detector) {
                continue;
            }
            detector.detect(view, event, consumed, listener);
            // Once any handler uses the event up, every later handler sees consumed as true.
            consumed |= detector.isConsumed();
            detecting |= detector.isDetecting();
            if (interceptor == null && detector.isIntercepting()) {
                interceptor = detector;
            }
        }
        // Up and cancel reach the listener only after every handler has seen them.
        if (listener != null) {
            if (action == MotionEvent.ACTION_UP) {
                listener.onTouchUp(view, point);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                listener.onTouchCancel(view, point);
            }
        }
        return detecting || interceptor != null;
    }

    /** Starts the handlers anew, as at a down event. */
    public void reset(View view) {
        interceptor = null;
        for (GestureHandler detector : detectors) {
            detector.reset(view, true);
        }
    }
}
