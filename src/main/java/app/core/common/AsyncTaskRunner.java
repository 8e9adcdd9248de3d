package app.core.common;

import android.os.AsyncTask;

/** Runs an AsyncTask on the shared pool, so that tasks don't wait for each other. */
public class AsyncTaskRunner {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // The shared pool is used because plain execute runs tasks one after another on newer
        // Android.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
