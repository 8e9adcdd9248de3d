package app.privacy.reader.common.async.work;

/**
 * A piece of async work as its runner ({@link BookItem}) sees it: its state, its progress and
 * message, and the step that its last attempt ended with.
 */
public class Item {
    /**
     * DONE, CANCELLED and DISCARDED are final. WAITING and RETRY are pending. FAILED and IDLE can
     * still be run.
     */
    public static final int IDLE = 0;
    public static final int RUNNING = 1;
    public static final int WAITING = 2;
    public static final int CANCELLED = 3;
    public static final int DISCARDED = 4;
    public static final int DONE = 5;
    public static final int RETRY = 6;
    public static final int FAILED = 7;

    /**
     * How an attempt ended: code 0 is a result to apply, a negative code an error, a positive code
     * a condition; an optional step goes on when the sessions pass it (or it was passed already).
     */
    public static class Step {
        public final int code;
        public final boolean optional;
        /**
         * This is the only mutable field, so a session's verdict can be recorded on the same step.
         */
        public boolean evaluated;

        private Step(int code, boolean optional, boolean evaluated) {
            this.code = code;
            this.optional = optional;
            this.evaluated = evaluated;
        }

        public static Step of(int code, boolean optional, boolean evaluated) {
            return new Step(code, optional, evaluated);
        }

        public boolean isApplicable() {
            return code == 0;
        }

        public boolean isError() {
            return code < 0;
        }
    }

    private final int retryLimit;
    private int state = IDLE;
    private long total;
    private long current;
    private String message;
    private Step step;
    private long updateTime;

    public Item(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getState() {
        return state;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public long getTotal() {
        return total;
    }

    public long getCurrent() {
        return current;
    }

    public String getMessage() {
        return message;
    }

    /** The step that the item last ended with or was queued with. */
    public Step getStep() {
        return step;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Neither value is checked, and current may exceed total.
     */
    public void setProgress(long total, long current) {
        this.total = total;
        this.current = current;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Starts the item unless it is running or finished; says whether it did. */
    public boolean isRunnable() {
        // The call has a side effect. A true answer moves the item to RUNNING, so a second call
        // gives false.
        if (state == RUNNING || isStopped()) {
            return false;
        }
        state = RUNNING;
        return true;
    }

    public boolean isLoading() {
        return state == RUNNING;
    }

    public boolean isPending() {
        return state == WAITING || state == RETRY;
    }

    /** A waiting item that goes on: its listeners hear that it was paused. */
    public boolean isPreloadable() {
        return state == WAITING;
    }

    /** Cancelled, discarded or done. */
    public boolean isStopped() {
        return isCancelled() || state == DONE;
    }

    public boolean isCancelled() {
        return state == CANCELLED || state == DISCARDED;
    }

    /** A running or pending item can be interrupted: it fails. */
    public boolean isInterruptible() {
        if (state != RUNNING && !isPending()) {
            return false;
        }
        // FAILED is neither stopped nor pending, so isRunnable can start the item again.
        state = FAILED;
        return true;
    }

    /** The item's work is done: the step's result is its own. */
    public void applyStep(Step step) {
        this.step = step;
        state = DONE;
    }

    /** The item waits to be run again from this step. */
    public void queueStep(Step step) {
        this.step = step;
        state = RETRY;
    }

    /** Cancels the item (a forced cancel also drops a finished one); says whether it changed. */
    public boolean cancel(boolean force) {
        // A forced cancel also turns DONE or CANCELLED into DISCARDED.
        if (isStopped() && !force) {
            return false;
        }
        state = force ? DISCARDED : CANCELLED;
        return true;
    }

    public void refresh() {
        // Only this method stamps the time. setProgress and setMessage leave it as it is.
        updateTime = System.currentTimeMillis();
    }
}
