package app.main.core.common.async.callback;

/** Hears how a piece of work ended: its result, or a failure with a code and a message. */
public interface Callback<T> {
    void onSucceeded(T result);

    /**
     * Called instead of onSucceeded when the work ends in failure.
     */
    void onFailed(int code, String message);
}
