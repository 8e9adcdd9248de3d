/*
 * Contract for filling a bookshelf adapter with records and for merging an old record list with a
 * new one.
 */
package app.bookshelf.explorer;

import java.util.List;

import app.book.model.DbRecord;

public interface PageListMerger {
    void populateGrid(List<DbRecord> items, BookshelfAdapter adapter);

    List<DbRecord> mergeItems(List<DbRecord> oldItems, List<DbRecord> newItems, boolean groupPinnedAtTop);
}
