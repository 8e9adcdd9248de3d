/*
 * Collects every book entry and page entry from the current user's two progress caches into lists,
 * then indexes each list into a map keyed by entry title; call loadAll before buildIndex.
 */
package app.book.model;

import java.util.ArrayList;
import java.util.HashMap;

public class BookCache {

    public final ArrayList<TocEntry> books = new ArrayList<>();
    public final ArrayList<SyncItem> pages = new ArrayList<>();

    public final HashMap<String, TocEntry> booksByUuid = new HashMap<>();
    public final HashMap<String, SyncItem> pagesByUuid = new HashMap<>();

    public void loadAll() {
        books.addAll(BookProgressCache.getInstance().getAll());
        pages.addAll(PageProgressCache.getInstance().getAll());
    }

    public void buildIndex() {
        // A later entry with the same title replaces an earlier one in the map, while the list
        // keeps both.
        for (final TocEntry entry : books) booksByUuid.put(entry.title, entry);
        for (final SyncItem entry : pages) pagesByUuid.put(entry.title, entry);
    }
}
