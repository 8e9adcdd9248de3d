/*
 * Reports how a book search ends: cancelled, or a chosen book.
 */
package fenrivio.pdfc99c2a.p9b0a3007.pc009e4eb.p175b9c0f;

import app.reader.core.store.api.BookInfo;

public interface SearchListener {
    void onCancel();
    void onSelect(BookInfo book);
}
