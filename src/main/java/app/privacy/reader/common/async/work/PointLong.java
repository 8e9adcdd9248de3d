/*
 * Holds one process-wide logging sink that the static log method delegates to, and setLoadTask
 * replaces it for every later call.
 */
package app.privacy.reader.common.async.work;

public abstract class PointLong {

    private static LoadTask inflater = new DefaultLoadTask();

    public static void log(String tag, String message, Throwable throwable) {
        inflater.log(tag, message, throwable);
    }

    /**
     * Passing null makes later log calls throw NullPointerException.
     */
    public static void setLoadTask(LoadTask task) {
        inflater = task;
    }
}
