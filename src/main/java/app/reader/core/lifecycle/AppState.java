/*
 * Tracks the app's activities and running state from the platform's activity lifecycle callbacks,
 * which onCreate registers and which pass created, resumed, paused, stopped and destroyed events
 * on to the registered monitors. The activities list keeps the most recently resumed activity
 * last, so getTopActivity reads its end. A count of started activities decides the state: any
 * start makes it FOREGROUND, the count reaching zero makes it BACKGROUND, and a destruction that
 * leaves no activity listed and none started makes it UNDERGROUND. Each real change is stamped
 * with the time and handed to the state listeners.
 */
package app.reader.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application's running state: which activities live, which is on top, and whether the app
 * is in the foreground; it hands the activities' lives on to the monitors that parts register.
 */
public abstract class AppState extends Application {
    /** UNDERGROUND: in the background with no activity left. */
    public enum RunningState {
        BACKGROUND, FOREGROUND, UNDERGROUND
    }

    public interface RunningStateListener {
        void onRunningStateChanged(AppState appState, RunningState oldState, RunningState newState);
    }

    /**
     * Set only in onCreate, so both getters return null before the application has been created.
     */
    private static AppState instance;
    /**
     * Copy-on-write lists let a monitor or listener add or remove itself while a callback loop
     * runs over them; addIfAbsent keeps each one registered once.
     */
    private final CopyOnWriteArrayList<ActivityCallbacks> monitors = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RunningStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final LinkedList<Activity> activities = new LinkedList<>();
    /**
     * Starts as BACKGROUND, and runningStateSince is set at construction, so getRunningStateMillis
     * counts from creation until the first change.
     */
    private RunningState runningState = RunningState.BACKGROUND;
    private int startedCount = 0;
    private long runningStateSince = System.currentTimeMillis();

    public static AppState getInstance() {
        return instance;
    }

    public static AppState get() {
        return instance;
    }

    /** The feature of the given class that the app offers, or null. */
    public abstract <T> T queryFeature(Class<T> featureClass);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
                for (ActivityCallbacks monitor : monitors) {
                    monitor.onActivityCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Each start raises the count; setRunningState ignores FOREGROUND when already in
                // it, so a second activity starting changes nothing.
                startedCount++;
                setRunningState(RunningState.FOREGROUND);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Removing first moves an already listed activity to the end instead of listing it
                // twice, keeping the last entry the one resumed most recently.
                activities.remove(activity);
                activities.add(activity);
                for (ActivityCallbacks monitor : monitors) {
                    monitor.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (ActivityCallbacks monitor : monitors) {
                    monitor.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at zero so a stop without a counted start cannot drive the count
                // negative. Example: A started (1, FOREGROUND), B started (2), A stopped (1, still
                // FOREGROUND), B stopped (0, BACKGROUND).
                startedCount = Math.max(0, startedCount - 1);
                for (ActivityCallbacks monitor : monitors) {
                    monitor.onActivityStopped(activity);
                }
                // Monitors hear of the stop before the state listeners hear of the switch to
                // BACKGROUND.
                if (startedCount == 0) {
                    setRunningState(RunningState.BACKGROUND);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                for (ActivityCallbacks monitor : monitors) {
                    monitor.onActivityDestroyed(activity);
                }
                // Both checks are needed: other activities may still be listed, and a started one
                // keeps the app out of UNDERGROUND; in the trace above, UNDERGROUND comes only
                // once both A and B are destroyed.
                if (activities.isEmpty() && startedCount == 0) {
                    setRunningState(RunningState.UNDERGROUND);
                }
            }
        });
    }

    public boolean isDebuggable() {
        // Tests the debuggable bit of the application's flags.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public Activity getTopActivity() {
        // Null while no activity is listed.
        return activities.isEmpty() ? null : activities.getLast();
    }

    public RunningState getRunningState() {
        return runningState;
    }

    /** How long the app has been in its current running state. */
    public long getRunningStateMillis() {
        return System.currentTimeMillis() - runningStateSince;
    }

    public void addActivityLifecycleMonitor(ActivityCallbacks monitor) {
        monitors.addIfAbsent(monitor);
    }

    public void removeActivityLifecycleMonitor(ActivityCallbacks monitor) {
        monitors.remove(monitor);
    }

    public void addOnRunningStateChangedListener(RunningStateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    private void setRunningState(RunningState state) {
        // Repeating the current state neither notifies listeners nor resets the time kept for
        // getRunningStateMillis.
        if (state == runningState) {
            return;
        }
        RunningState old = runningState;
        runningState = state;
        // Stamped before listeners run, so a listener that asks getRunningStateMillis sees about
        // zero.
        runningStateSince = System.currentTimeMillis();
        for (RunningStateListener listener : stateListeners) {
            listener.onRunningStateChanged(this, old, state);
        }
    }
}
