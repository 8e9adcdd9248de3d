package app.login.core;

/** A step of signing in that runs once started; callers name the start {@code start} or {@code run}. */
public interface Job extends Runnable {
    /**
     * Override at least one of start and run: each default calls the other.
     */
    default void start() {
        run();
    }

    @Override
    default void run() {
        start();
    }
}
