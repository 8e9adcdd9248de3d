package app.reader.core.book.cache;

import app.reader.core.common.task.event.SessionEvent;
import app.reader.core.common.task.event.SessionItem;

/** A session event of the shelf's database. */
public class CacheEvent extends SessionEvent {
    /**
     * Adds nothing to its base; the type alone marks an event of the shelf's database.
     */
    public CacheEvent(SessionItem item) {
        super(item);
    }
}
