package app.main.core.common.async.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * The callbacks waiting for one run of a piece of work: the first caller starts the run, later
 * callers wait for it; when it ends every waiting callback hears the result. Used on one thread.
 */
public class CallbackQueue<T> {
    private final List<Callback<T>> waiting = new ArrayList<>();

    /** Whether a run is under way (a callback already waits). */
    public boolean isBusy() {
        return !waiting.isEmpty();
    }

    public void add(Callback<T> callback) {
        waiting.add(callback);
    }

    /**
     * Does not clear the waiting list: reset must follow, or isBusy stays true.
     */
    public void complete(T result) {
        // Loops over a copy, so a callback that adds to or resets the queue does not disturb the
        // loop.
        for (Callback<T> callback : new ArrayList<>(waiting)) {
            callback.onSucceeded(result);
        }
    }

    public void fail(int code, String message) {
        for (Callback<T> callback : new ArrayList<>(waiting)) {
            callback.onFailed(code, message);
        }
    }

    /** The run is over: the next caller starts a new one. */
    public void reset() {
        waiting.clear();
    }
}
