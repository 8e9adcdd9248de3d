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
}
