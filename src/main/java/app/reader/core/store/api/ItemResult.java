package app.reader.core.store.api;

import java.util.LinkedList;
import java.util.List;

/**
 * A board of the store's book lists: its name, subtitle and kind, a link for the boards that have
 * one, and its books.
 */
public class ItemResult {
    /**
     * Text fields start empty, never null.
     */
    public String name = "";
    public String subtitle = "";
    public int type = 0;
    public String link = "";
    public String extra = "";
    /**
     * Final and created empty: fill it in place.
     */
    public final List<BookSummary> books = new LinkedList<>();
}
