/*
 * Stores a plain-text book's page breaks and table of contents in the store's database so they can
 * be read back on a later open. createLoader builds a BookProgressModel whose TxtBookStore
 * callbacks write serialized Java objects into rows tagged with the book id and the file's length
 * and modification time. Those rows are read back only while the tags still match the file on
 * disk. Each callback opens the store before use and closes it in a finally block. The same method
 * wraps the caller's listener so that loaderCount moves up and down with the loaders it creates.
 */
package app.book.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.duokan.reader.ReaderEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.privacy.common.Logger.Database;
import app.pdf.layout.page.BookContext;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;
import app.pdf.render.pagepair.BookProgressModel;
import app.pdf.render.pagepair.ProgressModelImpl;
import app.pdf.render.pagepair.TocEntry;
import app.pdf.render.pagepair.TxtBookStore;
import app.pdf.render.pagepair.TxtKernelImpl;
import app.reader.core.util.Strings;

/**
 * Book item for the TXT format whose cached layout data lives in rows keyed by getId().
 */
public class TxtPageCache extends BookItem {
    /**
     * Forwards every argument to BookItem unchanged.
     */
    protected TxtPageCache(CacheStore store, long createTime, BookContainerType containerType,
                           BookSerialType serialType, app.book.model.BookContext info, boolean isModifying, boolean isCaching) {
        super(store, createTime, containerType, serialType, info, isModifying, isCaching);
    }

    /**
     * Builds the item from a database cursor row; the reading of the row is done by BookItem.
     */
    protected TxtPageCache(CacheStore store, Cursor c) {
        super(store, c);
    }

    /**
     * Opening a document is the same as creating a loader, so the returned model already carries
     * the cache callbacks and the wrapped listener.
     */
    @Override
    public DocumentModel openDocument(PageLoader entity_book, PageStateListener listener) {
        return createLoader(entity_book, listener);
    }

    /**
     * Counts one more loader before anything else runs. The count drops again only through the
     * onStop or onPause callbacks below, so a loader that reports neither stays counted.
     */
    public BookProgressModel createLoader(final PageLoader entity_book, PageStateListener listener) {
        loaderCount.incrementAndGet();
        final File file = getBookFile();
        final CacheStore store = getStore();
        // The writable database handle is fetched once here and shared by all four callbacks, yet
        // each callback still brackets its own use with store.open() and store.close().
        final Database db = store.getWritableDb();
        final PageStateListener loadListener = listener;
        BookProgressModel loader = new BookProgressModel(getBookUri(), new TxtBookStore() {

            // Appends a new row rather than updating one, so older rows for the same book stay
            // until getPageBreaks meets a stale one. The state string is saved so that a later
            // read returns only breaks computed for an equal ProgressModelImpl.
            @Override
            public void setPageBreaks(BookProgressModel kernel, ProgressModelImpl state, int[][] pageBreaks) {
                // Checked only when the JVM runs with assertions enabled; otherwise a null array
                // is serialized like any other value.
                assert pageBreaks != null;

                try {
                    // The store is opened before the transaction begins and is closed in the outer
                    // finally, even when beginTransaction or the insert throws.
                    store.open();

                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put(Strings.decode(""), (long) getId());
                        values.put(Strings.decode(""), ReaderEnv.get().getKernelVersion());
                        values.put(Strings.decode(""), state.toString());
                        values.put(Strings.decode(""), file.length());
                        values.put(Strings.decode(""), file.lastModified());
                        // The array is turned into bytes with standard Java serialization, so
                        // reading it back requires the same int[][] type.
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        new ObjectOutputStream(bs).writeObject(pageBreaks);
                        values.put(Strings.decode(""), bs.toByteArray());
                        db.insert(Strings.decode(""), null, values);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    store.close();
                }
            }

            // Looks only at the first row the query returns for this book id. It returns null for
            // no row, a stale row, or a blob that cannot be read back as TocEntry[]. Unlike
            // getPageBreaks, it compares only file length and modification time, not the kernel
            // version.
            @Override
            public TocEntry[] getToc(BookProgressModel kernel) {
                try {
                    store.open();
                    Cursor c = null;
                    try {
                        c = db.rawQuery(String.format(Strings.decodeFormat(""),
                                Strings.decode(""), Strings.decode(""), getId() + ""), null);
                        if (c.moveToNext()) {
                            long fileSize = c.getLong(c.getColumnIndex(Strings.decode("")));
                            long fileModifiedTime = c.getLong(c.getColumnIndex(Strings.decode("")));
                            // The stored entry no longer matches the size or modification time of the book file
                            if (fileSize != file.length() || fileModifiedTime != file.lastModified()) {
                                // In the stale case, a statement built from the book id runs in
                                // its own transaction and null is returned, so the caller treats
                                // the contents as absent.
                                db.beginTransaction();
                                try {
                                    db.execSQL(String.format(Strings.decodeFormat(""),
                                            Strings.decode(""), Strings.decode(""), getId() + ""));
                                    db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    db.endTransaction();
                                }
                                return null;
                            }
                            byte[] buffer = c.getBlob(c.getColumnIndex(Strings.decode("")));
                            ByteArrayInputStream bs = new ByteArrayInputStream(buffer);
                            // A blob that is not a valid serialization stream makes this
                            // constructor throw, and the outer catch turns that into null as well.
                            ObjectInputStream io = new ObjectInputStream(bs);
                            try {
                                return (TocEntry[]) io.readObject();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        // The cursor is closed on every path, including the early returns inside
                        // the row check.
                        if (c != null) {
                            c.close();
                        }
                    }
                } finally {
                    store.close();
                }
            }

            // Returns breaks only from a row whose file length, modification time and kernel
            // version match the current ones and whose stored state equals the requested state;
            // otherwise it returns null.
            @Override
            public int[][] getPageBreaks(BookProgressModel kernel, ProgressModelImpl state) {
                try {
                    store.open();
                    Cursor c = null;
                    try {
                        c = db.rawQuery(String.format(Strings.decodeFormat(""),
                                Strings.decode(""), Strings.decode(""), getId() + ""), null);

                        // Walk the rows from the last one backwards
                        c.moveToPosition(c.getCount());
                        // With three rows, the cursor sits at position 3 after the move above, so
                        // this loop visits rows 2, 1 and 0 and ends when moveToPrevious returns
                        // false.
                        while (c.moveToPrevious()) {
                            long fileSize = c.getLong(c.getColumnIndex(Strings.decode("")));
                            long fileModifyTime = c.getLong(c.getColumnIndex(Strings.decode("")));
                            String kernelVersion = c.getString(c.getColumnIndex(Strings.decode("")));
                            // A row that matches the file and kernel but holds a different or
                            // unparsable state is skipped, and the scan moves on to the previous
                            // row.
                            if (fileSize == file.length() && fileModifyTime == file.lastModified() &&
                                    kernelVersion.equals(ReaderEnv.get().getKernelVersion())) {
                                ProgressModelImpl stateNode =
                                        ProgressModelImpl.fromString(c.getString(c.getColumnIndex(Strings.decode(""))));
                                if (stateNode == null) {
                                    continue;
                                }
                                if (!state.equals(stateNode)) {
                                    continue;
                                }
                                byte[] buffer = c.getBlob(c.getColumnIndex(Strings.decode("")));

                                ByteArrayInputStream bs = new ByteArrayInputStream(buffer);
                                ObjectInputStream io = new ObjectInputStream(bs);
                                try {
                                    return (int[][]) io.readObject();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                            // Reached only for a row whose file length, modification time or
                            // kernel version differs. A statement built from the book id runs and
                            // the scan stops, so older rows are never examined.
                            db.beginTransaction();
                            try {
                                db.execSQL(String.format(Strings.decodeFormat(""),
                                        Strings.decode(""), Strings.decode(""), getId() + ""));
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        if (c != null)
                            c.close();
                    }
                    // Falls through to null when no row matched, including when the query returns
                    // no rows at all.
                    return null;
                } finally {
                    store.close();
                }
            }

            // Mirrors setPageBreaks but stores no state string, which matches getToc checking only
            // the book id and the file's length and modification time.
            @Override
            public void setToc(BookProgressModel kernel, TocEntry[] toc) {
                try {
                    store.open();
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put(Strings.decode(""), (long) getId());
                        values.put(Strings.decode(""), ReaderEnv.get().getKernelVersion());
                        values.put(Strings.decode(""), file.length());
                        values.put(Strings.decode(""), file.lastModified());
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        new ObjectOutputStream(bs).writeObject(toc);
                        values.put(Strings.decode(""), bs.toByteArray());
                        db.insert(Strings.decode(""), null, values);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    store.close();
                }
            }
        });

        // Forwards every event to the caller's listener when one was given; a null listener is
        // allowed.
        loader.addListener(new PageStateListener() {
            @Override
            public void onStart(DocumentModel progress) {
                if (loadListener != null) {
                    loadListener.onStart(progress);
                }
            }

            @Override
            public void onStartWith(DocumentModel progress, PdfElement page) {
                if (loadListener != null) {
                    loadListener.onStartWith(progress, page);
                }
            }

            @Override
            public void onStop(DocumentModel progress) {
                // loaderCount is decremented here and also in onPause, pairing with the increment
                // at the start of createLoader.
                TxtPageCache.this.loaderCount.decrementAndGet();
                if (loadListener != null) {
                    loadListener.onStop(progress);
                }
            }

            @Override
            public void onPause(DocumentModel progress) {
                TxtPageCache.this.loaderCount.decrementAndGet();
                if (loadListener != null) {
                    loadListener.onPause(progress);
                }
            }

            @Override
            public void onResume(DocumentModel progress) {
                if (loadListener != null) {
                    loadListener.onResume(progress);
                }
            }

            @Override
            public void onError(DocumentModel progress) {
                if (loadListener != null) {
                    loadListener.onError(progress);
                }
            }

            @Override
            public void onFinish(DocumentModel progress) {
                if (loadListener != null) {
                    loadListener.onFinish(progress);
                }
            }
        });
        // createCacheInfo returns null when the book file does not exist, so the loader may be
        // given a null source.
        loader.setSource(createCacheInfo());
        return loader;
    }

    /**
     * Declared final so that subclasses always report TXT.
     */
    @Override
    public final BookType getBookFormat() {
        return BookType.TXT;
    }

    /**
     * Builds a TxtKernelImpl carrying only the book URI; the file-existence check runs again on
     * every call.
     */
    @Override
    public BookContext createCacheInfo() {
        File file = getBookFile();
        if (!file.exists())
            return null;

        TxtKernelImpl info = new TxtKernelImpl();
        info.uri = getBookUri();
        return info;
    }

}
