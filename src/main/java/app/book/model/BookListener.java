/*
 * Receives notice when a book item is flagged, hidden, opened, tagged or retitled, along with the
 * new value.
 */
package app.book.model;

public interface BookListener {
    void onBookFlagged(BookItem bookItem, boolean markType);

    void onBookHidden(BookItem bookItem, boolean isHidden);

    void onBookOpened(BookItem bookItem);

    void onBookTagged(BookItem bookItem, String tag);

    void onBookTitled(BookItem bookItem, String title);
}
