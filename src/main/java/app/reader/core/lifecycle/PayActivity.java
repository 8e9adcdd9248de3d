package app.reader.core.lifecycle;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

import framework.page.FeatureHost;

/**
 * The base of the app's activities: a host of the features that its pages register.
 */
public abstract class PayActivity extends Activity implements FeatureHost {
    /** Hears the results of the activities that this one started. */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Kept in the order of registration; queryFeature returns the first that matches.
     */
    private final CopyOnWriteArrayList<Object> features = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();

    public void addOnActivityResultListener(ActivityResultListener listener) {
        // A listener added twice is still called once for each result.
        resultListeners.addIfAbsent(listener);
    }

    public void removeOnActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity's own handling comes before the listeners hear the result.
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : resultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** How long the screen stays on untouched, in ms (the system's own timeout while none is set); Integer.MAX_VALUE keeps it on. */
    private int screenTimeout = 0;

    public int getScreenTimeout() {
        return screenTimeout;
    }

    /**
     * Only Integer.MAX_VALUE keeps the screen on; any other value clears the flag, and the value
     * is otherwise just kept for getScreenTimeout.
     */
    public void setScreenTimeout(int timeout) {
        screenTimeout = timeout;
        if (timeout == Integer.MAX_VALUE) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void registerFeature(Object feature) {
        features.addIfAbsent(feature);
    }

    public void unregisterFeature(Object feature) {
        features.remove(feature);
    }

    @Override
    public <T> T queryFeature(Class<T> featureClass) {
        // The first registered feature of the class wins, even when a later one matches too.
        for (Object feature : features) {
            if (featureClass.isInstance(feature)) {
                return featureClass.cast(feature);
            }
        }
        // The activity itself answers when no registered feature matches; otherwise null.
        return featureClass.isInstance(this) ? featureClass.cast(this) : null;
    }
}
