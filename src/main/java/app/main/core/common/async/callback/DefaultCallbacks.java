package app.main.core.common.async.callback;

/** Callbacks for work whose end nobody waits for. */
public final class DefaultCallbacks {
    /**
     * A raw type, so it can stand in for a Callback of any result type; both methods ignore their
     * arguments.
     */
    public static final Callback noOp = new Callback<Object>() {
        @Override
        public void onSucceeded(Object result) {
        }

        @Override
        public void onFailed(int code, String message) {
        }
    };

    private DefaultCallbacks() {
    }
}
