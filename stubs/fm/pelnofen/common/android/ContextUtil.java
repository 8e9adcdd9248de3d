package fm.pelnofen.common.android;

import android.content.Context;

/**
 * Stand-in for the audio SDK's common library (not served by any registry): the running
 * application's context, found through the framework's current application.
 */
public final class ContextUtil {
    private ContextUtil() {
    }

    public static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
