/*
 * Handles a PDF-format book whose opened document caches page layout offsets in the store's
 * database. Opening builds a PdfContainer.Document with a PendingItem. saveLayout writes each
 * computed offset table as a serialized row, tagged with the book id, kernel version, key text and
 * the book file's size and modification time. loadLayout returns a row only while those still
 * match the file and environment. Each database access sits between store.open() and
 * store.close().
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

import app.reader.core.util.Strings;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PendingItem;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.CacheKey;
import app.pdf.flow.CacheResultHolder;
import app.privacy.common.Logger.Database;

public class PdfBookItem extends BookItem {

    protected PdfBookItem(CacheStore store, long id, BookContainerType container, BookSerialType serialType,
                          BookContext payload, boolean local, boolean favorite) {
        super(store, id, container, serialType, payload, local, favorite);
    }

    protected PdfBookItem(CacheStore store, Cursor cursor) {
        super(store, cursor);
    }

    @Override
    public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
        return createLoadTask(loader, listener);
    }

    public PdfContainer.Document createLoadTask(PageLoader loader, PageStateListener listener) {
        // Counts this open in the loader counter inherited from BookItem.
        this.loaderCount.incrementAndGet();
        // The file, store and writable database are captured once, so both callbacks below share
        // these handles, while the file's length and lastModified are read again at each call.
        final File cacheFile = getBookFile();
        final CacheStore store = getStore();
        final Database db = store.getWritableDb();
        final PageStateListener cacheListener = (PageStateListener) listener;
        PdfContainer.Document flowPdfProvider = new PdfContainer.Document(new PendingItem() {
            @Override
            public void saveLayout(PdfContainer.Document provider, CacheKey key, long[][] offsets) {
                assert (offsets != null);
                try {
                    // The store is opened before the transaction and closed in the outer finally,
                    // so it is closed even when beginTransaction or endTransaction throws.
                    store.open();
                    db.beginTransaction();
                    try {
                        final ContentValues values = new ContentValues();
                        // Along with the key text, these values are what loadLayout later compares
                        // against the current file and kernel version to decide whether the row
                        // still fits.
                        values.put(Strings.get(""), getId());
                        values.put(Strings.get(""), ReaderEnv.get().getKernelVersion());
                        values.put(Strings.get(""), key.toString());
                        values.put(Strings.get(""), cacheFile.length());
                        values.put(Strings.get(""), cacheFile.lastModified());
                        // The long[][] is stored as a Java-serialized blob that loadLayout reads
                        // back with ObjectInputStream and casts, so the stored type must stay
                        // long[][].
                        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        final ObjectOutputStream oo = new ObjectOutputStream(bo);
                        oo.writeObject(offsets);
                        values.put(Strings.get(""), bo.toByteArray());
                        // A new row is inserted on every save, so one book and key can collect
                        // several rows, and loadLayout scans them from the end of its result.
                        db.insert(Strings.get(""), null, values);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        // Any failure, serialization included, is printed and swallowed; the
                        // transaction then ends without being marked successful, so the insert
                        // does not commit.
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    store.close();
                }
            }

            @Override
            public long[][] loadLayout(PdfContainer.Document provider, CacheKey key) {
                try {
                    store.open();
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(String.format(Strings.getFormat(""), Strings.get(""), Strings.get(""), "" + getId()), null);
                        // 倒序遍历记录
                        cursor.moveToPosition(cursor.getCount());
                        while (cursor.moveToPrevious()) {
                            final long length = cursor.getLong(cursor.getColumnIndex(Strings.get("")));
                            final long lastModified = cursor.getLong(cursor.getColumnIndex(Strings.get("")));
                            final String version = cursor.getString(cursor.getColumnIndex(Strings.get("")));
                            // A row fits only if size, timestamp and kernel version all match now;
                            // a replaced book file or a changed kernel version makes it stale.
                            final boolean valid = length == cacheFile.length() && lastModified == cacheFile.lastModified() && version.equals(ReaderEnv.get().getKernelVersion());
                            if (valid) {
                                final CacheKey k = CacheKey.fromString(cursor.getString(cursor.getColumnIndex(Strings.get(""))));
                                // A fitting row saved for a different key is skipped, and the scan
                                // moves on to the row before it.
                                if (k != null && key.equals(k)) {
                                    final byte[] blob = cursor.getBlob(cursor.getColumnIndex(Strings.get("")));
                                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(blob);
                                    final ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                                    try {
                                        // A blob that fails to deserialize yields null at once,
                                        // without trying earlier rows.
                                        return (long[][]) objectInputStream.readObject();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return null;
                                    }
                                }
                            } else {
                                // 记录与当前文件不一致
                                db.beginTransaction();
                                try {
                                    db.execSQL(String.format(Strings.getFormat(""), Strings.get(""), Strings.get(""), "" + getId()));
                                    db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    db.endTransaction();
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Reached when no row matched or a stale row ended the scan; null means no
                    // cached layout was found.
                    return null;
                } finally {
                    store.close();
                }
            }
        });
        // The listener is added before open so that it is already registered when opening begins.
        flowPdfProvider.addListener(newDocumentListener(cacheListener));
        flowPdfProvider.open(createCacheInfo());
        return flowPdfProvider;
    }

    @Override
    public final BookType getBookFormat() {
        return BookType.PDF;
    }

    @Override
    public app.pdf.layout.page.BookContext createCacheInfo() {
        // Returns null when the book file is not on disk; otherwise only the uri of the holder is
        // filled in.
        if ((getBookFile().exists())) {
            final CacheResultHolder cacheResultHolder = new CacheResultHolder();
            cacheResultHolder.uri = getBookUri();
            return cacheResultHolder;
        }
        return null;
    }
}
