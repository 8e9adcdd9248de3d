package app.reader.core.common.task.event;

/** What a session's handler hears: the session item it is about. */
public class SessionEvent {
    private final SessionItem item;

    public SessionEvent(SessionItem item) {
        this.item = item;
    }

    /**
     * The item that the event is about.
     */
    public SessionItem getItem() {
        return item;
    }
}
