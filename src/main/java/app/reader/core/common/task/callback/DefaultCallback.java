package app.reader.core.common.task.callback;

/** A {@link CommentCallback} for work whose end nobody waits for. */
public final class DefaultCallback<T> implements CommentCallback<T> {
    /**
     * Raw and shared: it ignores every result, so one instance serves any T.
     */
    public static final DefaultCallback INSTANCE = new DefaultCallback();

    private DefaultCallback() {
    }

    @Override
    public void onSuccess(T result) {
    }
}
