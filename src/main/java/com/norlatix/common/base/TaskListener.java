package com.norlatix.common.base;

/** Hears a task's run on the main thread. */
public interface TaskListener<Progress, TaskResult> {
    void onTaskStart();

    void onProgressUpdate(Progress progress);

    void onTaskComplete(TaskResult result);

    /**
     * Gets the task's result type even though the run was cancelled.
     */
    void onTaskCancelled(TaskResult result);
}
