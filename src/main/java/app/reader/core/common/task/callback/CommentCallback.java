package app.reader.core.common.task.callback;

/**
 * Hears how a piece of work ended: its result, or a failure with a code and a message. Some callers
 * name the failure {@code onError}: {@link #onFailure} hands it there unless overridden.
 */
public interface CommentCallback<T> {
    void onSuccess(T result);

    default void onFailure(int code, String message) {
        onError(code, message);
    }

    default void onError(int code, String message) {
    }
}
