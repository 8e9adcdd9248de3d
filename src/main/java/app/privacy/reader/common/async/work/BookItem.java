/*
 * Runs one work item through a retry loop on a supplied thread pool and relays its state changes
 * to registered sessions. start schedules the loop only when no loop task is pending. Each pass
 * asks the subclass for a step through createStep, then applies it, queues it or drops it,
 * depending on the step's flags and on the sessions' combined verdict, and fires at most one
 * notification. Session callbacks run on a copy of the list taken under this object's lock. cancel
 * and interrupt reach the running loop by interrupting the thread it recorded.
 */
package app.privacy.reader.common.async.work;

import android.content.Context;

import com.duokan.reader.common.async.work.IAsyncWorkProgressListener;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.reader.core.util.Strings;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

public abstract class BookItem<TItem extends Item> implements LoadCallback {

    /**
     * Folds session verdicts. Ignored gives way to the other outcome, Passed survives anything but
     * Failed, and Failed is sticky. Starting from Ignored, the sequence Ignored, Passed, Ignored
     * gives Passed, while a single Failed anywhere after the first verdict makes the result
     * Failed.
     */
    public static SessionItem.Outcome merge(SessionItem.Outcome base, SessionItem.Outcome other) {
        if (base == SessionItem.Outcome.Ignored) {
            return other;
        }
        if (base == SessionItem.Outcome.Passed) {
            return other == SessionItem.Outcome.Failed
                    ? SessionItem.Outcome.Failed
                    : SessionItem.Outcome.Passed;
        }
        return SessionItem.Outcome.Failed;
    }

    private final Context context;
    private final TItem item;
    /**
     * Guarded by this object's lock. Readers copy it before iterating, so listeners may add or
     * remove sessions during a callback.
     */
    private final List<IAsyncWorkProgressListener<TItem>> sessions = new LinkedList<>();
    private final PageDrawableBase drawables;
    /**
     * executor and loopTask are non-null only while a loop is scheduled or running, and the loop
     * clears both when it exits. thread holds the worker running the loop so cancel and interrupt
     * can wake it.
     */
    private ThreadPoolExecutor executor;
    private Runnable loopTask;
    private Thread thread;

    public BookItem(Context context, Item item, PageDrawableBase drawables) {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        // Unchecked cast: the caller must pass an instance of TItem, or a mismatch surfaces later
        // as ClassCastException at a use site.
        this.item = (TItem) item;
        this.drawables = drawables;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Asks every session to judge the step and folds the answers with merge, starting from
     * Ignored. With no sessions the result is Ignored, which the loop treats like a rejection and
     * so queues the step at once.
     */
    protected SessionItem.Outcome evaluate(Item.Step step) {
        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }

        SessionItem.Outcome finalOutcome = SessionItem.Outcome.Ignored;
        for (SessionItem inspector : sessionsCopy) {
            SessionItem.Outcome current = inspector.evaluate(getItem(), step);
            finalOutcome = merge(finalOutcome, current);
        }
        return finalOutcome;
    }

    /**
     * Called once per loop pass with the attempt number, counting from 0, and only while the item
     * is loading or pending.
     */
    protected abstract Item.Step createStep(int attempt);

    /**
     * Sends only onUpdated to the sessions and does not call refreshItem, unlike onMessage.
     */
    protected void onProgress(long total, long current) {
        item.setProgress(total, current);

        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }

        for (SessionItem session : sessionsCopy) {
            session.onUpdated(getItem());
        }
    }

    protected void onMessage(String message) {
        item.setMessage(message);
        refreshItem();
    }

    @Override
    public final void start(ThreadPoolExecutor executor) {
        // Set under the lock so that refreshItem and fireStarted run after the lock is released. A
        // start on a runnable item whose loop is already scheduled still fires onStarted.
        final boolean[] applied = new boolean[1];
        synchronized (this) {
            if (item.isRunnable()) {
                applied[0] = true;
                // Prevents a second loop from being scheduled while one is pending or running.
                if (loopTask == null) {
                    loopTask = new Runnable() {
                        private void loop() {
                            boolean active;
                            synchronized (BookItem.this) {
                                active = item.isLoading() || item.isPending();
                            }

                            // When the item is already active, the loop waits 300 ms before its
                            // first attempt. An interrupt from cancel or interrupt ends the wait
                            // early.
                            if (active) {
                                try {
                                    Thread.sleep(300L);
                                } catch (InterruptedException ex) {
                                }
                            }

                            // The header has no bound. The only exit is the break under the
                            // retry-limit and state checks at the end of each pass.
                            for (int attempt = 0; ; attempt++) {
                                Logger.getInstance().log(LogLevel.INFO, Strings.text(""), Strings.text("") + attempt + Strings.text(""));

                                boolean shouldContinue = false;
                                boolean shouldRefresh = false;
                                synchronized (BookItem.this) {
                                    shouldContinue = item.isLoading() || item.isPending();
                                    shouldRefresh = shouldContinue && item.isPreloadable();
                                }

                                if (shouldRefresh) {
                                    firePaused();
                                }

                                // A null step means the item was idle at the check above, so no
                                // attempt is built.
                                final Item.Step step = shouldContinue ? createStep(attempt) : null;

                                refreshItem();

                                boolean stateChanged = false;
                                boolean notifyStopped = false;
                                boolean notifyRetry = false;
                                boolean notifyFinished = false;

                                // Branch order matters. A stopped item ignores its step, an
                                // applicable step wins over an error flag, and only an optional
                                // step reaches the session verdict.
                                synchronized (BookItem.this) {
                                    boolean isBusy = item.isLoading() || item.isPending();
                                    if (step == null) {
                                        stateChanged = !isBusy;
                                    } else if (item.isStopped()) {
                                        stateChanged = true;
                                    } else if (step.isApplicable()) {
                                        item.applyStep(step);
                                        stateChanged = true;
                                        notifyStopped = true;
                                    } else if (step.isError()) {
                                        stateChanged = true;
                                        if (isBusy) {
                                            // Replaces a failed step with a fresh one from
                                            // Item.Step.of, and only while the item is still busy.
                                            item.queueStep(Item.Step.of(-2, true, false));
                                            notifyRetry = true;
                                        }
                                    } else if (!step.optional) {
                                        stateChanged = true;
                                        item.queueStep(step);
                                        notifyRetry = true;
                                    } else if (isBusy) {
                                        // A step already marked evaluated skips the session vote.
                                        // Note that evaluate calls the sessions while this lock is
                                        // held.
                                        if (step.evaluated || evaluate(step) == SessionItem.Outcome.Passed) {
                                            if (attempt >= getItem().getRetryLimit()) {
                                                stateChanged = true;
                                                int answer = resolve(step);
                                                if (answer == 3) {
                                                    item.cancel(false);
                                                    notifyFinished = true;
                                                } else if (answer == 6) {
                                                    item.queueStep(step);
                                                    notifyRetry = true;
                                                } else {
                                                    // Any resolve answer other than 3 or 6 aborts the
                                                    // loop with this exception, and the finally block in
                                                    // run still clears thread.
                                                    throw new IllegalStateException();
                                                }
                                            }
                                        } else {
                                            stateChanged = true;
                                            item.queueStep(step);
                                            notifyRetry = true;
                                        }
                                    } else {
                                        stateChanged = true;
                                    }
                                }

                                // At most one event per pass, with stopped taking priority over
                                // retry and retry over finished.
                                if (notifyStopped) {
                                    refreshItem();
                                    fireStopped();
                                } else if (notifyRetry) {
                                    refreshItem();
                                    fireRetry();
                                } else if (notifyFinished) {
                                    refreshItem();
                                    fireFinished();
                                }

                                synchronized (BookItem.this) {
                                    // The loop also continues when the state changed but the item
                                    // is still loading. Clearing loopTask and executor lets a
                                    // later start schedule a new loop.
                                    if (attempt >= getItem().getRetryLimit() || (stateChanged && !item.isLoading())) {
                                        loopTask = null;
                                        BookItem.this.executor = null;
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void run() {
                            // Recorded so cancel and interrupt can interrupt this worker. The
                            // finally block clears it even if loop throws.
                            synchronized (BookItem.this) {
                                thread = Thread.currentThread();
                            }
                            try {
                                loop();
                            } finally {
                                synchronized (BookItem.this) {
                                    thread = null;
                                }
                            }
                        }
                    };
                    this.executor = executor;
                    this.executor.execute(loopTask);
                }
            }
        }

        if (applied[0]) {
            refreshItem();
            fireStarted();
        }
    }

    @Override
    public void addSession(SessionItem listener) {
        // Null and duplicate listeners are ignored. A newly added listener is brought up to date
        // through notifySession, outside the lock.
        boolean attached = false;
        synchronized (this) {
            if (listener != null && !sessions.contains(listener)) {
                ((List) sessions).add(listener);
                attached = true;
            }
        }

        if (attached) {
            notifySession(listener);
        }
    }

    @Override
    public void cancel(boolean force) {
        boolean changed = false;
        boolean notified = false;

        synchronized (this) {
            boolean previousCancelled = item.isCancelled();
            if (item.cancel(force)) {
                changed = true;
                if (thread != null) {
                    thread.interrupt();
                }
                // onFinished fires only on the first transition into cancelled. A later cancel
                // that item.cancel still reports as a change only refreshes.
                if (!previousCancelled) {
                    notified = true;
                }
            }
        }

        if (changed) {
            refreshItem();
        }
        if (notified) {
            fireFinished();
        }
    }

    /**
     * The default answer 6 makes the loop requeue the step. An override returning 3 cancels the
     * item instead, and any other value makes the loop throw.
     */
    protected int resolve(Item.Step step) {
        return 6;
    }

    @Override
    public TItem getItem() {
        return item;
    }

    /**
     * Replays the item's current state to one listener. States 3 and 4 both send an update
     * followed by onFinished, and a state code not listed here sends nothing.
     */
    @Override
    public void notifySession(SessionItem listener) {
        if (listener == null) {
            return;
        }

        int state = item.getState();
        if (state == 1) {
            listener.onStarted(item);
            listener.onUpdated(item);
        } else if (state == 2) {
            listener.onPaused(item);
            listener.onUpdated(item);
        } else if (state == 4 || state == 3) {
            listener.onUpdated(item);
            listener.onFinished(item);
        } else if (state == 7) {
            listener.onError(item);
        } else if (state == 6) {
            listener.onRetry(item);
        } else if (state == 5) {
            listener.onStopped(item);
        }
    }

    @Override
    public void interrupt() {
        boolean changed = false;
        boolean notified = false;

        synchronized (this) {
            // Leaves the item's own state alone: it only wakes the loop thread and reports
            // onError, and only when the item is interruptible and not stopped.
            if (!item.isStopped() && item.isInterruptible()) {
                changed = true;
                if (thread != null) {
                    thread.interrupt();
                }
                notified = true;
            }
        }

        if (changed) {
            refreshItem();
        }
        if (notified) {
            fireError();
        }
    }

    @Override
    public void removeSession(SessionItem listener) {
        // No callback is sent. A fire method that already copied the list may still call this
        // listener once.
        synchronized (this) {
            if (listener != null) {
                sessions.remove(listener);
            }
        }
    }

    /**
     * Each fire method copies the sessions under the lock and calls them on the copy outside it.
     */
    protected void fireStarted() {
        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }
        for (SessionItem session : sessionsCopy) {
            session.onStarted(getItem());
        }
    }

    protected void firePaused() {
        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }
        for (SessionItem session : sessionsCopy) {
            session.onPaused(getItem());
        }
    }

    protected void fireFinished() {
        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }
        for (SessionItem session : sessionsCopy) {
            session.onFinished(getItem());
        }
    }

    protected void fireStopped() {
        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }
        for (SessionItem session : sessionsCopy) {
            session.onStopped(getItem());
        }
    }

    protected void fireError() {
        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }
        for (SessionItem session : sessionsCopy) {
            session.onError(getItem());
        }
    }

    protected void fireRetry() {
        List<SessionItem> sessionsCopy = new LinkedList<>();
        synchronized (this) {
            sessionsCopy.addAll((List) sessions);
        }
        for (SessionItem session : sessionsCopy) {
            session.onRetry(getItem());
        }
    }

    /**
     * Run after each state change: the item refreshes itself and is then removed from the
     * drawables collection.
     */
    protected void refreshItem() {
        item.refresh();
        drawables.remove(item);
    }
}
