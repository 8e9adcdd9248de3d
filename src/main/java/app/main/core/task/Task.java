package app.main.core.task;

/** A piece of work that a page's script asks for, run off the main thread. */
public interface Task {
    /**
     * Does the work off the main thread; it may throw any exception.
     */
    void execute() throws Exception;
}
