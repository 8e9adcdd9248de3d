/*
 * Keeps the adapters of one screen's tasks and starts each task with a listener that passes the
 * task's events on to its adapter. That listener marks the adapter's run as ended before it passes
 * on completion or cancellation. stopAll unsets each task's listener before cancelling and
 * stopping the task. destroy also calls doDestory on every task, forgets the adapters and makes
 * later starts do nothing, so a destroyed manager can't be used again.
 */
package com.norlatix.common.base;

import java.util.ArrayList;

/**
 * Runs a screen's tasks and stops them with the screen, so that no result reaches a screen that
 * is gone.
 */
public class TaskManager {
    /**
     * Each adapter is kept once, so stopAll and destroy reach every task started here, restarts
     * included.
     */
    private final ArrayList<TaskAdapter<?, ?, ?>> mAdapters = new ArrayList<TaskAdapter<?, ?, ?>>();
    private boolean mDestroyed;

    <P, R> void startTask(final TaskAdapter<? extends Task<P, R>, P, R> adapter) {
        if (mDestroyed) {
            return;
        }
        // A restart of the same adapter finds it already here and doesn't add it again.
        if (!mAdapters.contains(adapter)) {
            mAdapters.add(adapter);
        }
        Task<P, R> task = adapter.mTask;
        // Every start sets a new listener on the task, replacing the one from an earlier run.
        task.setTaskListener(new TaskListener<P, R>() {
            @Override
            public void onTaskStart() {
                adapter.onTaskStart();
            }

            @Override
            public void onProgressUpdate(P progress) {
                adapter.onProgressUpdate(progress);
            }

            @Override
            public void onTaskComplete(R result) {
                // Clearing the flag first lets the adapter's own onTaskComplete call start() and
                // get a new run instead of being ignored.
                adapter.onRunEnded();
                adapter.onTaskComplete(result);
            }

            @Override
            public void onTaskCancelled(R result) {
                adapter.onRunEnded();
                adapter.onTaskCancelled(result);
            }
        });
        task.start();
    }

    /** Runs a task that no adapter holds; the listener, where there is one, hears it. */
    public <P, R> void addAndStartTask(Task<P, R> task, final TaskListener<P, R> listener) {
        startTask(new TaskAdapter<Task<P, R>, P, R>(this, task) {
            @Override
            public void onTaskStart() {
                if (listener != null) {
                    listener.onTaskStart();
                }
            }

            @Override
            public void onProgressUpdate(P progress) {
                if (listener != null) {
                    listener.onProgressUpdate(progress);
                }
            }

            @Override
            public void onTaskComplete(R result) {
                if (listener != null) {
                    listener.onTaskComplete(result);
                }
            }

            @Override
            public void onTaskCancelled(R result) {
                if (listener != null) {
                    listener.onTaskCancelled(result);
                }
            }
        });
    }

    /** Stops every task; their results are dropped. */
    public void stopAll() {
        for (TaskAdapter<?, ?, ?> adapter : mAdapters) {
            adapter.mTask.unsetTaskListener();
            // With the flag cleared, start() can run the task again after stopAll.
            adapter.onRunEnded();
            adapter.mTask.cancel();
            adapter.mTask.doStop();
        }
    }

    public void destroy() {
        stopAll();
        for (TaskAdapter<?, ?, ?> adapter : mAdapters) {
            // Runs only after stopAll has cancelled and stopped every task.
            adapter.mTask.doDestory();
        }
        mAdapters.clear();
        // Set last; from here on, startTask returns at once.
        mDestroyed = true;
    }
}
