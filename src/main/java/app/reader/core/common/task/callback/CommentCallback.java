package app.reader.core.common.task.callback;

import app.main.core.common.async.callback.Callback;

/**
 * Hears how a piece of work ended: its result, or a failure with a code and a message. Some callers
 * name the failure {@code onError}: {@link #onFailure} hands it there unless overridden. As a
 * {@link Callback} its {@code onSucceeded}/{@code onFailed} are {@code onSuccess}/{@code onFailure}.
 */
public interface CommentCallback<T> extends Callback<T> {
    void onSuccess(T result);

    /**
     * Hands the failure to onError, whose default does nothing, so a callback that overrides
     * neither ignores failures.
     */
    default void onFailure(int code, String message) {
        onError(code, message);
    }

    default void onError(int code, String message) {
    }

    @Override
    default void onSucceeded(T result) {
        onSuccess(result);
    }

    @Override
    default void onFailed(int code, String message) {
        // A failure runs onFailed, then onFailure, then onError.
        onFailure(code, message);
    }
}
