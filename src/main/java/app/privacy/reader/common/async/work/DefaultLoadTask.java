package app.privacy.reader.common.async.work;

import android.util.Log;

/** The async work's log until another is set: the system log. */
class DefaultLoadTask implements LoadTask {
    @Override
    public void log(String tag, String message, Throwable throwable) {
        // The message is logged at warning level together with the throwable's stack trace.
        Log.w(tag, message, throwable);
    }
}
