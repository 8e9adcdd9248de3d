package app.book.model;

import java.io.File;

import app.cloud.books.BookOrderService;
import app.core.reader.domain.download.DownloadTaskManager;
import app.core.reader.domain.api.BookApi;
import app.privacy.common.Logger.Database;

interface CacheStore {

    BookApi getApi();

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
}
