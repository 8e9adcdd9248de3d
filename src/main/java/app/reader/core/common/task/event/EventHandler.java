package app.reader.core.common.task.event;

/** Hears a session start, stop (fail) or be cancelled; it is the session's item itself. */
public abstract class EventHandler implements SessionItem {

    public abstract void onStart(SessionEvent event);

    /**
     * A failed session is heard here too.
     */
    public abstract void onStop(SessionEvent event);

    public abstract void onCancel(SessionEvent event);
}
