package app.reader.core.common.task.event;

/** A piece of work that runs as a session (the shelf's Selection holds it while it runs). */
public interface SessionItem {
}
