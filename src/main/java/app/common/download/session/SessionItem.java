package app.common.download.session;

import app.download.store.TaskRecord;

/**
 * A listener of a transfer of the record store (TaskManager2's second store): it hears the record
 * queued, started, progressing, stopped (paused or cancelled), succeeded, failed or removed, and has
 * its say on the steps that a run comes to.
 */
public interface SessionItem {

    /** What a listener says to a step: nothing, go on, or stop. */
    enum Result {
        /**
         * Ignored leaves the choice to other listeners; Passed lets a step go on; Failed stops it.
         */
        Ignored, Passed, Failed
    }

    /**
     * Only this method answers; the other calls are notices and return nothing.
     */
    Result onEvent(TaskRecord task, DownloadManager.TaskEvent action);

    void onQueued(TaskRecord task);

    void onStarted(TaskRecord task);

    void onProgress(TaskRecord task);

    void onStopped(TaskRecord task);

    void onSucceeded(TaskRecord task);

    void onRemoved(TaskRecord task);

    void onFailed(TaskRecord task);
}
