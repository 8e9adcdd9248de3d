package app.privacy.sdk.base.task.queue;

import app.privacy.reader.common.async.work.Item;

/**
 * A listener of a task queue: it hears each state that a task comes to under the queue's names and
 * has its say on the task's optional steps in {@link #onTaskProgress}. Task states: running is
 * started, waiting is waiting, a run that ended on an error and waits for another is paused, an
 * interrupted one failed, done is completed, cancelled is canceled and discarded is removed.
 */
public abstract class SessionItem implements app.privacy.reader.common.async.work.SessionItem {

    public abstract Outcome onTaskProgress(Item task, Item.Step progress);

    public abstract void onTaskStarted(Item task);

    public abstract void onTaskPaused(Item task);

    public abstract void onTaskFailed(Item task);

    public abstract void onTaskCompleted(Item task);

    public abstract void onTaskRemoved(Item task);

    public abstract void onTaskWaiting(Item task);

    public abstract void onTaskCanceled(Item task);

    /**
     * The mapping methods are final. Subclasses see only the queue's names and cannot alter how
     * states are renamed.
     */
    @Override
    public final Outcome evaluate(Item source, Item.Step step) {
        return onTaskProgress(source, step);
    }

    @Override
    public final void onStarted(Item source) {
        onTaskStarted(source);
    }

    @Override
    public final void onPaused(Item source) {
        // The names cross over: a paused item is "waiting" to the queue, and a retry is "paused".
        onTaskWaiting(source);
    }

    /**
     * Progress updates are not passed on to the queue's listeners.
     */
    @Override
    public final void onUpdated(Item source) {
    }

    @Override
    public final void onFinished(Item source) {
        // onFinished is the cancel path. DISCARDED means removed, and any other state is reported
        // as canceled.
        if (source.getState() == Item.DISCARDED) {
            onTaskRemoved(source);
        } else {
            onTaskCanceled(source);
        }
    }

    @Override
    public final void onStopped(Item source) {
        // A stopped item is reported as completed.
        onTaskCompleted(source);
    }

    @Override
    public final void onError(Item source) {
        onTaskFailed(source);
    }

    @Override
    public final void onRetry(Item source) {
        onTaskPaused(source);
    }
}
