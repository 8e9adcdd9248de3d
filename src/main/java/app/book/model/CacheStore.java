package app.book.model;

import java.io.File;

import app.cloud.books.BookOrderService;
import app.privacy.common.Logger.Database;
import app.reader.domain.personal.downloads.DownloadTaskManager;
import com.zalratec.app.books.api.PageContent;

interface CacheStore {

    PageContent getApi();

    void open();

    void close();

    Database getReadableDb();

    Database getWritableDb();

    BookTable getTable();

    File getDir();

    File getTempDir();

    DownloadTaskManager getTaskManager();

    void save(BookItem item);

    void saveWithStamp(BookItem item, long stamp);

    void remove(long id);

    void delete(long id);

    void update(BookItem item, ItemUpdate update);

    DbRecord get(long id);

    void updateFlags(DbRecord item, int mask);

    boolean exists(long id);

    BookOrderService getOrderService();

    void lock(long id);

    void unlock(long id);

    void notifyChange(DbRecord item, int flags);

    DbRecord lookup(long id);

    ShelfDao getShelfDao();

    /** The store client that fetches a store book's detail. */
    app.main.reader.domain.store.FictionService getStoreClient();

    /** A store book's record changed at the time. */
    void onChange(BookItem book, long time);

    /** Loads the book's record; the callback hears it loaded, or an error where the book is not on the shelf. */
    void openBook(BookItem book, BookOpener.BookCallback callback);

    /** Whether the record is (still) on the shelf. */
    default boolean isValid(long id) {
        return exists(id);
    }
}
