package com.norlatix.common.base;

import android.os.AsyncTask;

import com.norlatix.common.data.Client;
import com.norlatix.common.data.SortedParameter;

/**
 * The base class of task.
 * <p/>
 * A task is an async operation and has its own type of result. You must be careful if you 
 * want to define a long operation as a single task, use {@link android.app.Activity#isFinishing} 
 * for example, to seek a relatively safe approach for updating UI in {@link #onPostExecute},
 * and use {@link #onCancelled} to release your resources.
*/
public abstract class Task<Progress, TaskResult> {
    
    private class InnerTask extends AsyncTask<Void, Progress, TaskResult> {

        private Class<TaskResult> mInnerResultClazz;
        private SortedParameter mInnerParams;

        @Override
        protected void onCancelled(TaskResult taskResult) {
            // AsyncTask calls this instead of onPostExecute once cancel() took effect; the result
            // is whatever doInBackground returned.
            Task.this.onCancelled(taskResult);
            mResult = taskResult;
            if (mTaskListener != null) {
                mTaskListener.onTaskCancelled(taskResult);
            }
            mInnerTask = null;
        }

        @Override
        protected final void onPostExecute(TaskResult taskResult) {
            // The subclass sees the result before the listener, and mInnerTask is cleared last, so
            // both callbacks can still query isCancelled().
            Task.this.onPostExecute(taskResult);
            mResult = taskResult;
            if (mTaskListener != null) {
                mTaskListener.onTaskComplete(taskResult);
            }
            mInnerTask = null;
        }

        @Override
        protected final void onPreExecute() {
            // Set here rather than in start(), so updateProgress() and isCancelled() address this
            // run only from onPreExecute until the matching onPostExecute or onCancelled clears
            // it; before that, updateProgress drops its value and isCancelled returns false.
            mInnerTask = this;
            if (mTaskListener != null) {
                mTaskListener.onTaskStart();
            }
            // Copied on the UI thread before the background step, so a later setParams() does not
            // change the parameters this run sees.
            mInnerResultClazz = mResultClazz;
            mInnerParams = mParams;
            Task.this.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Progress... progressValue) {
            // Only the first progress value reaches the listener; the subclass hook receives the
            // full array.
            if (mTaskListener != null && progressValue != null && progressValue.length > 0) {
                mTaskListener.onProgressUpdate(progressValue[0]);
            }
            Task.this.onProgressUpdate(progressValue);
        }

        @Override
        protected TaskResult doInBackground(Void... arg0) {
            TaskResult result = null;
            // For Void or a null class the result stays null; otherwise the class needs an
            // accessible no-argument constructor, else the run fails with IllegalStateException.
            if (mInnerResultClazz != null && mInnerResultClazz != Void.class) {
                try {
                    result = mInnerResultClazz.newInstance();
                } catch (InstantiationException e) {
                    throw new IllegalStateException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            // Parameters are handled on the worker thread, after onPreExecute and just before the
            // subclass's doInBackground fills the pre-built result.
            onHandleParameters(mInnerParams);
            Task.this.doInBackground(mInnerParams, result);
            return result;
        }

        protected void updateProgress(Progress progress) {
            super.publishProgress(progress);
        }

    }

    private SortedParameter mParams = new SortedParameter();

    private TaskListener<Progress, TaskResult> mTaskListener;

    private InnerTask mInnerTask;

    private Class<TaskResult> mResultClazz;

    private TaskResult mResult;

    private boolean mRunInThreadPool;

    /**
     * A task does not run in thread pool by default.
     * 
     * @param resultClazz
     *            the class of task result
     */
    public Task(Class<TaskResult> resultClazz) {
        this(resultClazz, false);
    }

    public Task(Class<TaskResult> resultClazz, boolean runInThreadPool) {
        mResultClazz = resultClazz;
        mRunInThreadPool = runInThreadPool;
    }

    /**
     * Do task in background. This is an async method.
     * @param params
     * 	parameters for the task
     * @param result 
     *  result for the task
     */
    protected abstract void doInBackground(SortedParameter params, TaskResult result);

    /**
     * Run on UI thread after {@link #doInBackground} is completed successfully.
     * 
     * @param result
     *            result for the task
     */
    protected void onPostExecute(TaskResult result) {
    }

    /**
     * Run on UI thread before {@link #doInBackground}.
     */
    protected void onPreExecute() {
    }

    /**
     * Subclass may implement this method to manage parameters. Calling order is
     * onPreExecute -> onHandleParameters -> doInBackground.
     */
    protected void onHandleParameters(SortedParameter params) {
    }

    void cancel() {
        if (mInnerTask != null) {
            // Passing true interrupts the worker thread; with no run in progress this does
            // nothing.
            mInnerTask.cancel(true);
        }
    }

    /**
     * Run on UI thread after {@link #doInBackground} is Canclled.
     * 
     * @param result
     *            result for the task
     */
    protected void onCancelled(TaskResult result) {
    }

    void doDestory() {
        onDestory();
    }

    /**
     * Run when the task is destroyed.
     */
    protected void onDestory() {
    }

    void doStop() {
        onStop();
    }

    /**
     * Run when the task is stopped.
     */
    protected void onStop() {
    }

    /**
     * @param params
     *            parameters for {@link #doInBackground)}
     */
    public void setParams(SortedParameter params) {
        // Null becomes an empty parameter set, so the background step never receives null.
        mParams = params == null ? new SortedParameter() : params;
    }

    void setTaskListener(TaskListener<Progress, TaskResult> listener) {
        mTaskListener = listener;
    }

    void start() {
        // Each start() builds a new AsyncTask, since one AsyncTask can only be executed once.
        InnerTask task = new InnerTask();
        // Without the thread-pool flag, or when Client reports an older platform, execute() is
        // used.
        if (mRunInThreadPool && Client.isLaterThanHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    void unsetTaskListener() {
        mTaskListener = null;
    }

    public boolean isCancelled() {
        return mInnerTask != null ? mInnerTask.isCancelled() : false;
    }

    /**
     * Update progress to UI thread.
     * <p/>
     * <b>This method should be called in {@link #doInBackground}, and it will
     * run in UI thread.</b> 
     * @param progress
     *            current progress
     */
    protected void updateProgress(Progress progress) {
        if (mInnerTask != null) {
            mInnerTask.updateProgress(progress);
        }
    }

    /**
     * Run on UI thread when call {@link #updateProgress(Object) to update progress.}
     * @param progress
     *            current progress
     */
    protected void onProgressUpdate(Progress... progress) {
    }

}
