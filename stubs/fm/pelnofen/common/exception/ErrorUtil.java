package fm.pelnofen.common.exception;

import android.content.pm.ApplicationInfo;

import fm.pelnofen.common.android.ContextUtil;

/**
 * Stand-in for the audio SDK's common library (not served by any registry): an error is thrown
 * again in a debuggable app and dropped in a release one.
 */
public final class ErrorUtil {
    private ErrorUtil() {
    }

    public static void throwInDebugMode(Throwable t) {
        if ((ContextUtil.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }
    }
}
