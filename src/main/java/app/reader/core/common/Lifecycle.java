/*
 * Relays the app's running-state changes to observers, which hear only that the state changed, not
 * what the old or new state is.
 */
package app.reader.core.common;

import java.util.concurrent.CopyOnWriteArrayList;

import app.reader.core.lifecycle.AppState;

/**
 * The running app's state as its observers hear it: each is told when the app goes to the
 * foreground or the background.
 */
public class Lifecycle implements AppState.RunningStateListener {
    public interface Observer {
        void onStateChanged();
    }

    private static Lifecycle instance;
    private AppState app;
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    private Lifecycle() {
    }

    public static synchronized Lifecycle get() {
        // A new Lifecycle is made and registered whenever AppState's instance differs from the one
        // it was registered with; observers of the old one are not carried over.
        if (instance == null || instance.app != AppState.getInstance()) {
            instance = new Lifecycle();
            instance.app = AppState.getInstance();
            instance.app.addOnRunningStateChangedListener(instance);
        }
        return instance;
    }

    public void addObserver(Observer observer) {
        // An observer added twice is still told only once per change.
        observers.addIfAbsent(observer);
    }

    @Override
    public void onRunningStateChanged(AppState appState, AppState.RunningState oldState, AppState.RunningState newState) {
        for (Observer observer : observers) {
            observer.onStateChanged();
        }
    }
}
