package app.login.core;

import app.http.RequestOptions;
import app.http.SessionTask;

/**
 * A piece of network work done for one account (named by its key): {@link #runTask} runs in the
 * background, again while {@link #needsRetry} asks for it (at most {@link #MAX_RUNS} times), then
 * {@link #onComplete} or {@link #onError} on the main thread.
 */
public abstract class AccountTask extends SessionTask {
    static final int MAX_RUNS = 3;
    private final String accountKey;
    /**
     * Written on the background thread in onSessionException and read on the main thread in
     * onSessionFailed.
     */
    private volatile String errorMessage = "";

    public AccountTask(String accountKey, RequestOptions options) {
        super(options);
        this.accountKey = accountKey;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public abstract void runTask() throws Exception;

    public abstract void onError(String message);

    public abstract void onComplete();

    /** Asked after a run: whether the result calls for running again. */
    public boolean needsRetry() {
        return false;
    }

    @Override
    protected final void onSessionTry() throws Exception {
        // Runs once, then again only while needsRetry is true, at most MAX_RUNS runs in all. An
        // exception from runTask leaves the loop and goes to onSessionException.
        for (int run = 1; ; run++) {
            runTask();
            if (run >= MAX_RUNS || !needsRetry()) {
                return;
            }
        }
    }

    @Override
    protected boolean onSessionException(Exception ex, int nextRetryInterval) {
        // Kept so that onSessionFailed can pass it to onError; a null message becomes empty.
        errorMessage = ex.getMessage() == null ? "" : ex.getMessage();
        return super.onSessionException(ex, nextRetryInterval);
    }

    @Override
    protected void onSessionSucceeded() {
        onComplete();
    }

    @Override
    protected void onSessionFailed() {
        onError(errorMessage);
    }
}
