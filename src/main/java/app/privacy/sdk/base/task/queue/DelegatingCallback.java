/*
 * Passes each task event from a queue to the listener given at construction. With a null listener
 * every event is dropped, and onTaskProgress answers Ignored, the outcome that neither passes nor
 * fails a step.
 */
package app.privacy.sdk.base.task.queue;

import app.privacy.reader.common.async.work.Item;

/** Passes a queue's task events on to another listener (to none when it has none). */
public class DelegatingCallback extends SessionItem {

    /**
     * It may be null, and it is fixed for the object's life; each method checks it before
     * forwarding.
     */
    private final SessionItem callback;

    public DelegatingCallback(SessionItem callback) {
        this.callback = callback;
    }

    @Override
    public Outcome onTaskProgress(Item task, Item.Step progress) {
        // Ignored stands in for the missing listener's answer, so an optional step is neither
        // passed nor failed here.
        return callback == null ? Outcome.Ignored : callback.onTaskProgress(task, progress);
    }

    @Override
    public void onTaskStarted(Item task) {
        if (callback != null) {
            callback.onTaskStarted(task);
        }
    }

    @Override
    public void onTaskPaused(Item task) {
        if (callback != null) {
            callback.onTaskPaused(task);
        }
    }

    @Override
    public void onTaskFailed(Item task) {
        if (callback != null) {
            callback.onTaskFailed(task);
        }
    }

    @Override
    public void onTaskCompleted(Item task) {
        if (callback != null) {
            callback.onTaskCompleted(task);
        }
    }

    /**
     * Under the queue's names this event means the task was discarded, not merely cancelled.
     */
    @Override
    public void onTaskRemoved(Item task) {
        if (callback != null) {
            callback.onTaskRemoved(task);
        }
    }

    @Override
    public void onTaskWaiting(Item task) {
        if (callback != null) {
            callback.onTaskWaiting(task);
        }
    }

    @Override
    public void onTaskCanceled(Item task) {
        if (callback != null) {
            callback.onTaskCanceled(task);
        }
    }
}
