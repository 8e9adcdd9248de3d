package app.core.ui.scroll;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Handles one kind of touch gesture on a view; each gesture is a subclass. A gesture starts at
 * {@link #reset} (on the down event) and each event goes to {@link #detect}: while the handler is
 * detecting, to {@link #handleTouch}; once it stopped, only the last event (up or cancel) goes to
 * {@link #handleTouchEnd}. A handler that takes the gesture sets itself intercepting; one that
 * used up an event sets it consumed, so that the handlers after it, and the rest of its own code,
 * let that event be.
 */
public abstract class GestureHandler {
    /**
     * Starts true, so the first gesture is handled even if reset was never called.
     */
    private boolean detecting = true;
    private boolean intercepting = false;
    private boolean consumed = false;
    private MotionEvent lastEvent = null;
    private int lastAction = -1;
    private long lastEventTime = -1;

    /**
     * @param consumed whether a handler before this one used up the event
     * @param listener who hears the gesture; each handler reports only to the kind it knows
     */
    protected abstract void handleTouch(View view, MotionEvent event, boolean consumed, GestureListener listener);

    /** The gesture's last event, for a handler that stopped detecting before it. */
    protected void handleTouchEnd(View view, MotionEvent event, boolean consumed, GestureListener listener) {
    }

    /** A new gesture starts; restart is false where the handler may keep its state. */
    protected void onStart(View view, boolean restart) {
    }

    /**
     * Without restart, detecting and intercepting carry over. The consumed flag is always cleared.
     */
    public void reset(View view, boolean restart) {
        if (restart) {
            detecting = true;
            intercepting = false;
        }
        consumed = false;
        onStart(view, restart);
    }

    public final void detect(View view, MotionEvent event, boolean consumed, GestureListener listener) {
        // The field only means this handler used up the current event. It is cleared before each
        // event, so isConsumed read after detect reflects just that event. The parameter carries
        // what earlier handlers did.
        this.consumed = false;
        int action = event.getActionMasked();
        if (detecting) {
            handleTouch(view, event, consumed, listener);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            handleTouchEnd(view, event, consumed, listener);
        }
    }

    /** Feeds an event that a view group sees before its children; true once the handler takes the gesture. */
    public boolean interceptTouch(View view, MotionEvent event) {
        // The repeat check in onTouch keeps this event from being handled again when the view's
        // own touch sees it afterwards.
        onTouch(view, event);
        return intercepting;
    }

    /** Feeds an event of the view's own; true while the handler wants the rest of the gesture. */
    public boolean onTouch(View view, MotionEvent event) {
        // a view group's intercept and its own touch may both see the same down event
        boolean repeated = event == lastEvent && event.getActionMasked() == lastAction && event.getEventTime() == lastEventTime;
        // The action and time are compared as well as identity, because the system reuses
        // MotionEvent objects for later events.
        lastEvent = event;
        lastAction = event.getActionMasked();
        lastEventTime = event.getEventTime();
        if (!repeated) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                reset(view, true);
            }
            detect(view, event, false, null);
        }
        // True keeps the gesture's later events coming to this view.
        return detecting || intercepting;
    }

    public boolean isDetecting() {
        return detecting;
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    public boolean isIntercepting() {
        return intercepting;
    }

    public void setIntercepting(boolean intercepting) {
        this.intercepting = intercepting;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    /** How long a press is held before it is a long press. */
    protected static int getLongPressTimeout() {
        return ViewConfiguration.getLongPressTimeout();
    }

    protected static int dpToPx(View view, int dp) {
        return DisplayUtils.dp(view.getContext(), dp);
    }

    /** A positive distance that a settling move covers at least: the touch slop of the view. */
    protected static int getSettleDistance(View view) {
        // The touch slop in pixels, already scaled for the screen density.
        return ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }
}
