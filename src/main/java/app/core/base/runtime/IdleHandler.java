package app.core.base.runtime;

/** Work to run once the main thread has nothing else to do; true keeps it for the next idle time. */
public interface IdleHandler {
    boolean idleRun();
}
