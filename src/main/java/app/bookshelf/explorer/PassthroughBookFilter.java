/*
 * A PageListMerger that leaves the grid untouched and returns the new items unchanged as the
 * merged list.
 */
package app.bookshelf.explorer;

import java.util.List;

import app.book.model.DbRecord;

public class PassthroughBookFilter implements PageListMerger {
    @Override
    public void populateGrid(List<DbRecord> list, BookshelfAdapter adapter) {
    }

    @Override
    public List<DbRecord> mergeItems(List<DbRecord> list, List<DbRecord> items, boolean isNewGrid) {
        return items;
    }
}
