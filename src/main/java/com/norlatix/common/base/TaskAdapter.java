package com.norlatix.common.base;

import com.norlatix.common.data.SortedParameter;

/**
 * Joins a task to its screen: the screen's task manager runs it with the parameters that
 * {@link #onPrepareParameters} gives, and this adapter hears it.
 */
public abstract class TaskAdapter<TaskType extends Task<Progress, TaskResult>, Progress, TaskResult>
        implements TaskListener<Progress, TaskResult> {
    protected TaskManager mTaskManager;
    protected TaskType mTask;
    /**
     * True from run() until the manager reports the run completed, cancelled or stopped.
     */
    private boolean mRunning;

    public TaskAdapter(TaskManager taskManager, TaskType task) {
        mTaskManager = taskManager;
        mTask = task;
    }

    /** The parameters of the next run; null keeps the ones the task has. */
    protected SortedParameter onPrepareParameters() {
        return null;
    }

    /** Runs the task unless a run of it is under way. */
    public void start() {
        // A second start during a run is ignored; restart() cancels the run and starts again.
        if (mRunning) {
            return;
        }
        run();
    }

    /** Drops a run under way and runs the task again. */
    public void restart() {
        if (mRunning) {
            mTask.cancel();
        }
        run();
    }

    private void run() {
        SortedParameter params = onPrepareParameters();
        if (params != null) {
            // With null parameters the task keeps the last ones it was given.
            mTask.setParams(params);
        }
        // This is set before the start, so a task that ends inside startTask still leaves the flag
        // false.
        mRunning = true;
        mTaskManager.startTask(this);
    }

    void onRunEnded() {
        mRunning = false;
    }

    @Override
    public void onTaskStart() {
    }

    @Override
    public void onProgressUpdate(Progress progress) {
    }

    @Override
    public void onTaskComplete(TaskResult result) {
    }

    @Override
    public void onTaskCancelled(TaskResult result) {
    }
}
