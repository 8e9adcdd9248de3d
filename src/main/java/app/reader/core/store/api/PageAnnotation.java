package app.reader.core.store.api;

/**
 * A chapter's price entry as the store lists it: the chapter's id, title and price text.
 */
public class PageAnnotation {
    /**
     * Fields start empty, never null, so callers need no null checks.
     */
    public String id = "";
    public String title = "";
    public String content = "";
}
