/*
 * Declares the contract of a shelf book store that holds records grouped into shelf categories,
 * and extends GuideListener. Books and files can be added, removed or replaced, and groups opened.
 * Two kinds of observer can be registered: a Callback that brackets work with onStart and
 * onFinish, and a Listener that hears additions, removals and loading.
 */
package app.bookshelf.explorer;

import java.io.File;
import java.util.List;

import framework.page.GuideListener;
import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;

public interface BookStore extends GuideListener {
    public static interface Callback {
        void onFinish();

        void onStart();
    }

    /**
     * Each event passes the store itself, so one listener can observe several stores.
     */
    public static interface Listener {
        void onItemsAdded(BookStore bookStore, List<DbRecord> list);

        void onItemsRemoved(BookStore bookStore, List<DbRecord> list);

        void onLoaded(BookStore bookStore, boolean z);
    }

    void addBook(BookItem bookItem);

    /**
     * Both Runnables are passed on to the implementation, which decides when each runs.
     */
    void addBookList(List<BookItem> list, Runnable runnable, Runnable runnable2);

    void addBooks(BookItem... bookItemArr);

    void addCallback(Callback callback);

    void addFiles(List<File> list, Runnable runnable, Runnable runnable2);

    void addItems(DbRecord... dbRecordArr);

    void addListener(Listener listener);

    boolean containsItem(DbRecord dbRecord);

    ShelfCategory getCurrentGroup();

    int getGroupCount();

    List<DbRecord> getItems();

    int indexOfGroup(ShelfCategory shelfCategory);

    boolean isLoaded();

    void onRefresh(Runnable runnable);

    void openGroup(ShelfCategory shelfCategory, boolean z, Runnable runnable);

    void reload();

    void removeBooks(BookItem... bookItemArr);

    void removeCallback(Callback callback);

    void removeItems(DbRecord... dbRecordArr);

    void removeListener(Listener listener);

    void replaceBookList(List<BookItem> list, Runnable runnable, Runnable runnable2);

    void setMenu(MenuDownPopup menuDownPopup);
}
