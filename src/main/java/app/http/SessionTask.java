/*
 * Runs subclass network work through serial queues keyed by name in the static queues map. The
 * first task for a name starts a pool thread that drains that queue, and later tasks wait behind
 * it. Connections opened by execute are tracked so that close() and every failed try can shut
 * them. Results are posted to the main thread unless the caller closed the task first.
 */
package app.http;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.base.core.log.EventLogger;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;

/**
 * A piece of network work: opened on the main thread, tried on a background thread in the queue
 * that its {@link RequestOptions} name (the tasks of one queue run one after another), tried again
 * after a pause while {@link #onSessionException} allows it, and finished with the succeeded or
 * failed callback and then the closed callback, both on the main thread.
 */
public abstract class SessionTask {
    public enum CachePolicy {
        USE_CACHE, DO_NOT_USE_CACHE, DISABLE_CACHE
    }

    public enum SessionState {
        UNFINISHED, SUCCEEDED, FAILED
    }

    public static final String DEFAULT_SEQ_QUEUE = SessionTask.class.getName();
    static final int MAX_TRIES = 3;
    static final int RETRY_INTERVAL_MILLIS = 500;
    private static final String TAG = "SessionTask";
    private static final long WINDOW_MILLIS = 60 * 1000;
    private static final long TIMEOUT_MILLIS = 30 * 1000;
    /**
     * Shared by all tasks and only handed out here, together with the 60 000 ms window from
     * getWindowMillis.
     */
    private static final Map<String, Long> lastRequestTimes = new HashMap<>();
    /**
     * A name is present exactly while a drain loop runs for it; its deque holds the work waiting
     * behind the running one.
     */
    private static final Map<String, ArrayDeque<Runnable>> queues = new HashMap<>();
    private static final EventLogger eventLogger = new EventLogger();

    private final RequestOptions options;
    private final List<HttpConnection> connections = new LinkedList<>();
    private SessionState state = SessionState.UNFINISHED;
    private boolean opened = false;
    /**
     * Volatile because the try loop on the pool thread reads it between tries while close() sets
     * it from another thread.
     */
    private volatile boolean closed = false;
    private volatile int statusCode = 0;

    public SessionTask() {
        this(new RequestOptionsBuilder().build());
    }

    public SessionTask(RequestOptions options) {
        this.options = options;
    }

    public final void open() {
        synchronized (this) {
            // Only the first call proceeds; repeats, including those posted by open(long), stop
            // here.
            if (opened) {
                return;
            }
            opened = true;
        }
        UiThread.runOnUiThread(() -> {
            onSessionOpen();
            enqueue(options.queueName, this::run);
        });
    }

    /** Opens the task after the delay, in milliseconds. */
    public final void open(long delayMillis) {
        UiThread.postDelayed(this::open, delayMillis);
    }

    public final void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        closeConnections();
        // The hook is posted from here, so a task closed by its caller skips the succeeded and
        // failed hooks: the result post in run sees closed and returns.
        UiThread.runOnUiThread(this::onSessionClosed);
    }

    public final boolean getIsClosed() {
        return closed;
    }

    public final SessionState getSessionState() {
        return state;
    }

    public HttpResponse execute(Request2 request) throws Exception {
        HttpConnection connection = new HttpConnection(this, request);
        synchronized (this) {
            // Refuses new connections once closed; run treats the InterruptedException as final
            // and does not try again.
            if (closed) {
                throw new InterruptedException();
            }
            connections.add(connection);
        }
        connection.connect();
        statusCode = connection.readInt();
        return connection;
    }

    protected void onSessionOpen() {
    }

    protected abstract void onSessionTry() throws Exception;

    /**
     * Called on the background thread when a try fails; returns whether to try again after
     * {@code nextRetryInterval} milliseconds (negative when no tries are left). By default
     * network errors are tried again while tries are left.
     */
    protected boolean onSessionException(Exception ex, int nextRetryInterval) {
        return nextRetryInterval >= 0 && ex instanceof IOException;
    }

    protected void onSessionSucceeded() {
    }

    protected void onSessionFailed() {
    }

    protected void onSessionClosed() {
    }

    private void run() {
        boolean succeeded = false;
        for (int attempt = 1; !closed; attempt++) {
            try {
                onSessionTry();
                succeeded = true;
                break;
            } catch (Exception e) {
                closeConnections();
                // The pause grows with each attempt: 500 ms after the first failure, 1000 ms after
                // the second, and -1 after the third, so there are at most MAX_TRIES = 3 tries.
                int nextRetryInterval = attempt < MAX_TRIES ? RETRY_INTERVAL_MILLIS * attempt : -1;
                // The hook is still asked when no tries remain (with -1), but the loop ends either
                // way.
                if (closed || e instanceof InterruptedException
                        || !onSessionException(e, nextRetryInterval) || nextRetryInterval < 0) {
                    Log.w(TAG, "session failed", e);
                    break;
                }
                try {
                    Thread.sleep(nextRetryInterval);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        closeConnections();
        final boolean result = succeeded;
        UiThread.post(() -> {
            if (closed) {
                return;
            }
            state = result ? SessionState.SUCCEEDED : SessionState.FAILED;
            // Setting closed here makes a later close() return early, so onSessionClosed runs once
            // either way.
            closed = true;
            if (result) {
                onSessionSucceeded();
            } else {
                onSessionFailed();
            }
            onSessionClosed();
        });
    }

    private void closeConnections() {
        List<HttpConnection> open;
        synchronized (this) {
            // The list is copied and cleared under the lock, and the connections are closed
            // outside it so that execute on the work thread is not held up by slow closes.
            open = new LinkedList<>(connections);
            connections.clear();
        }
        for (HttpConnection connection : open) {
            connection.close();
        }
    }

    private static void enqueue(String queueName, Runnable work) {
        synchronized (queues) {
            ArrayDeque<Runnable> queue = queues.get(queueName);
            if (queue != null) {
                queue.add(work);
                return;
            }
            queues.put(queueName, new ArrayDeque<>());
        }
        // The first work item goes straight to the drain instead of into the deque.
        ThreadPool.execute(() -> drain(queueName, work));
    }

    private static void drain(String queueName, Runnable first) {
        Runnable next = first;
        while (next != null) {
            try {
                next.run();
            } catch (Throwable e) {
                Log.e(TAG, "session crashed", e);
            }
            synchronized (queues) {
                next = queues.get(queueName).poll();
                // Removing the empty deque under the same lock that enqueue takes means a later
                // task starts a fresh drain instead of waiting behind one that has finished.
                if (next == null) {
                    queues.remove(queueName);
                }
            }
        }
    }

    static long getTimeoutMillis(SessionTask task) {
        return TIMEOUT_MILLIS;
    }

    static int getStatusCode(SessionTask task) {
        return task.statusCode;
    }

    static CachePolicy getCachePolicy(SessionTask task) {
        // forceRefresh overrides the configured read policy with DO_NOT_USE_CACHE.
        return task.options.forceRefresh ? CachePolicy.DO_NOT_USE_CACHE : task.options.readPolicy;
    }

    /** The request log, or null when request logging is off. */
    static EventLogger getEventLogger() {
        return Log.isLoggable(TAG, Log.DEBUG) ? eventLogger : null;
    }

    static Map<String, Long> getLastRequestTimes() {
        return lastRequestTimes;
    }

    static long getWindowMillis() {
        return WINDOW_MILLIS;
    }
}
