/*
 * Contract for a bookshelf screen that also receives guide events: sort mode access, adding and
 * loading items, and start, stop and release calls.
 */
package app.ui.settings;

import java.util.List;

import framework.page.GuideListener;
import app.cloud.books.BookItem;

public interface BookshelfContract extends GuideListener {

    SortMode getState();

    void setState(SortMode state);

    void addItem(BookItem newItem);

    void start();

    void stop();

    void release();

    void loadItems(Runnable runnable, List<BookItem> items);
}
