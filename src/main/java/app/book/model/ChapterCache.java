/*
 * Keeps the chapter and page data of an online serial book in a shared disk cache and serves it to
 * a tile-based page scheduler. One cache handle is shared and reference-counted: openCache opens
 * it for the first user and releaseCache closes it after the last, so every read, download and
 * draw wraps its work in that pair. Chapter lists are parsed lazily from cached JSON into
 * CacheEntry objects, memoized per chapter and per page key, and exposed for rendering as
 * ChapterLayout, then ChapterItem, then PageImage. Downloads run on the thread pool under the
 * inherited DOWNLOAD_SEMAPHORE and wait on each page Future in turn; callbacks are then posted to
 * the UI thread. openScheduler builds the layout, stores and loads per-page long[][] data in the
 * database, and drops its cache reference when the scheduler stops or pauses.
 */
package app.book.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.kernel.DkUtils;
import com.duokan.reader.ReaderEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import app.pdf.core.callback.ResultCallback;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.privacy.common.Logger.Database;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.main.core.net.http.Options;
import app.privacy.storage.io.SeekableInputStream;
import app.privacy.storage.io.DiskCache;
import app.privacy.storage.io.IoUtils;
import app.privacy.storage.io.SharedFileStore;
import app.api.book.HashHelper;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;
import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;
import app.reader.model.chapter.BookSchema;
import app.render.tiles.LoadCallback;
import app.render.tiles.LayoutNode;
import app.render.tiles.PageRange;
import app.render.tiles.RenderablePage;
import app.render.tiles.Selection;
import app.render.tiles.TilePageScheduler;
import app.render.tiles.TileSource;
import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.main.domain.common.request.PageRequestInterceptor;

public class ChapterCache extends AbstractBookState {

    /**
     * Parsed entry lists keyed by chapter id; filled by loadEntries and never evicted, so a
     * chapter's list is parsed at most once while an entry stays present.
     */
    private final ConcurrentHashMap<String, List<CacheEntry>> chapterListCache =
            new ConcurrentHashMap<String, List<CacheEntry>>();
    /**
     * Entries keyed by page key (chapter id, separator, index within the chapter); addEntry keeps
     * the first entry stored for a key and ignores later ones.
     */
    private final ConcurrentHashMap<String, CacheEntry> entryCache =
            new ConcurrentHashMap<String, CacheEntry>();
    /**
     * Guards openCount and cacheHandle together, so opening, counting and closing the shared
     * handle happen as one step.
     */
    private final Object lock = new Object();
    /**
     * Non-null only while openCount is above zero.
     */
    private DiskCache cacheHandle = null;
    /**
     * Number of openCache calls not yet matched by releaseCache.
     */
    private int openCount = 0;

    protected ChapterCache(CacheStore cacheStore, long id, BookContainerType bookContainer,
                           BookSerialType bookSerial, BookContext bookContext, boolean successiveMode,
                           boolean logBook) {
        super(cacheStore, id, bookContainer, bookSerial, bookContext, successiveMode, logBook);
    }

    protected ChapterCache(CacheStore cacheStore, Cursor cursor) {
        super(cacheStore, cursor);
    }

    /**
     * Drops one reference; the caller that brings the count to zero closes the handle and clears
     * the field, so the next openCache opens a fresh one. Each call must match an earlier
     * openCache.
     */
    private void releaseCache() {
        synchronized (this.lock) {
            int i = this.openCount - 1;
            this.openCount = i;
            if (i == 0) {
                this.cacheHandle.close2();
                this.cacheHandle = null;
            }
        }
    }

    /**
     * Adds one reference and opens the handle only for the first caller. For example, two
     * overlapping readers give counts 1 then 2, and only the first one opens the store; the handle
     * closes when the count returns to 0.
     */
    private DiskCache openCache() {
        synchronized (this.lock) {
            int i = this.openCount + 1;
            this.openCount = i;
            if (i == 1) {
                File file = getBookFile();
                File file1 = new File(file, Strings.decode(""));
                // The book directory must exist before the store file inside it can be opened.
                file.mkdirs();
                this.cacheHandle = SharedFileStore.open(Uri.fromFile(file1).toString());
                // Two more files in the book directory are registered with the store. A failure
                // here is ignored, so the handle is still returned.
                try {
                    File file2 = new File(file, Strings.decode(""));
                    File file3 = new File(file, Strings.decode(""));
                    this.cacheHandle.put(file2.getName(), Uri.fromFile(file2).toString(), Strings.decode(""));
                    this.cacheHandle.put(file3.getName(), Uri.fromFile(file3).toString(), Strings.decode(""));
                } catch (Throwable th) {
                }
            }
            return this.cacheHandle;
        }
    }

    /**
     * Returns null until loadEntries has registered the page key.
     */
    protected CacheEntry getEntry(String chapterId) {
        return this.entryCache.get(chapterId);
    }

    @Override
    public String getBookUuidKey(String chapterId) {
        String sha1 = getChapterSha1(chapterId);
        return TextUtils.isEmpty(sha1) ? new String(Strings.decode("") + chapterId)
                : new String(Strings.decode("") + chapterId + Strings.decode("") + sha1);
    }

    @Override
    protected Future requestPage(String pageKey, long version, String cloudId, Map params,
                                 final ResultCallback callback, final Options.ProgressCallback progressCallback) {
        return requestPage(pageKey, openCache(), version, cloudId, params, new ResultCallback() {
            public void onResult(PageResult result) {
                ChapterCache.this.releaseCache();
                if (callback != null) {
                    callback.run(result);
                }
            }

            @Override
            public void run(Object o) {
                onResult((PageResult) o);
            }
        });
    }

    @Override
    public Future requestPage(String pageKey, DiskCache cache, long version, String cloudId, Map params, ResultCallback callback) {
        // An interceptor can take over the request; only when it returns no Future does the
        // inherited download path run.
        Future result = PageRequestInterceptor.get().intercept(this, pageKey, cache, cloudId, params, callback);
        return result != null ? result : super.requestPage(pageKey, cache, version, cloudId, params, callback);
    }

    /**
     * Returns null when the book directory does not exist. Otherwise the ChapterLayout constructor
     * reads the current chapter ids and SHA-1s.
     */
    public LayoutNode buildLayout() {
        if (this.getBookFile().exists()) {
            final LayoutNode node = new LayoutNode();
            node.layout = new ChapterLayout();
            return node;
        }
        return null;
    }

    @Override
    public DocumentModel openDocument(PageLoader pageLoader, PageStateListener pageItem) {
        return this.openScheduler(pageLoader, pageItem);
    }

    protected CacheEntry addEntry(String pageKey, String invKey, String title, String chapterId,
                                  long version, int width, int height) {
        CacheEntry entry = new CacheEntry(pageKey, invKey, title, chapterId, version, width, height);
        this.entryCache.putIfAbsent(pageKey, entry);
        return this.entryCache.get(pageKey);
    }

    @Override
    protected void writeValues(ContentValues contentValues) throws Exception {
        super.writeValues(contentValues);
        if (hasFlag(2048) && this.cachedChapterIds != null) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new ObjectOutputStream(o).writeObject(this.cachedChapterIds);
            contentValues.put(BookSchema.BooksTable.ColumnName.SERIAL_CHAPTERS.toString(), o.toByteArray());
        }
        if (hasFlag(2048) && this.cachedChapterPrices != null) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new ObjectOutputStream(o).writeObject(this.cachedChapterPrices);
            contentValues.put(BookSchema.BooksTable.ColumnName.SERIAL_PRICES.toString(), o.toByteArray());
        }
        if (hasFlag(2048) && this.cachedChapterSha1s != null) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new ObjectOutputStream(o).writeObject(this.cachedChapterSha1s);
            contentValues.put(BookSchema.BooksTable.ColumnName.SERIAL_SHA1S.toString(), o.toByteArray());
        }
    }

    @Override
    public void preload(String bookId, boolean showUI) {
        try {
            final Semaphore semaphore = new Semaphore(0);
            // The id is passed as a page key, so it must already be registered by loadEntries to
            // be fetched.
            this.loadChapters(Arrays.asList(new String[]{bookId}), false, new ResultCallback() {
                public void onResult(Map<String, PageResult> map) {
                    semaphore.release();
                }

                @Override
                public void run(Object o) {
                    onResult((Map) o);
                }
            });
            semaphore.acquire();
        } catch (Throwable th) {
        }
    }

    @Override
    public void loadChapters(List<String> chapters) {

    }

    @Override
    public final void loadChapters(List list, final ResultCallback callback) {
        final PendingBatch batch = new PendingBatch(new LinkedList<String>(list), callback);
        // With nothing remaining, the flush is still posted rather than run directly, so the
        // callback always arrives on the UI thread.
        if (batch.getRemaining().isEmpty()) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    batch.flush();
                }
            });
            return;
        }
        this.fetchChapterInfo(list, false, new ResultCallback() {
            public void onResult(final Map<String, PageRequest> map) {
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The semaphore is acquired on one pool thread and the work runs on
                        // another, so this thread waits and the worker does not hold a download
                        // slot until it starts.
                        DOWNLOAD_SEMAPHORE.acquireUninterruptibly();
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                DiskCache cache = ChapterCache.this.openCache();
                                try {
                                    for (String pageKey : batch.getIds()) {
                                        String bookUuidKey = ChapterCache.this.getBookUuidKey(pageKey);
                                        PageRequest request = (PageRequest) map.get(pageKey);
                                        // A status other than -1 means no download is attempted:
                                        // the headers are recorded as the result, and every status
                                        // except 1002 is also logged as an error.
                                        if (request.headers.statusCode != -1) {
                                            batch.record(pageKey, request.headers);
                                            if (request.headers.statusCode != 1002) {
                                                Logger.get().log(LogLevel.ERROR, Strings.decode(""),
                                                        Strings.decode(""), pageKey, request.headers.statusCode, request.title,
                                                        ChapterCache.this.getBookUuid(),
                                                        ChapterCache.this.getTitle());
                                            }
                                        } else {
                                            Logger.get().log(LogLevel.INFO, Strings.decode(""), Strings.decode(""), !TextUtils.isEmpty(request.url));
                                            // An empty result is recorded before the blocking
                                            // request, so the key has an entry even if the request
                                            // throws. A successful request then overwrites it.
                                            batch.record(pageKey, new PageResult());
                                            HashMap params = new HashMap<>();
                                            params.put(Strings.decode(""), request.token);
                                            PageResult pageResult = (PageResult) ChapterCache.this
                                                    .requestPage(bookUuidKey, cache, -1L, request.url, params, null)
                                                    .get();
                                            batch.record(pageKey, pageResult);
                                        }
                                    }
                                } catch (Throwable th) {
                                    ChapterCache.this.releaseCache();
                                    DOWNLOAD_SEMAPHORE.release();
                                    UiThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            batch.flush();
                                        }
                                    });
                                    return;
                                }
                                ChapterCache.this.releaseCache();
                                DOWNLOAD_SEMAPHORE.release();
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        batch.flush();
                                    }
                                });
                            }
                        });
                    }
                }, Strings.decode(""));
            }

            @Override
            public void run(Object o) {
                onResult((Map) o);
            }
        });
    }

    @Override
    public void loadChapters(List chapters, final boolean skipNetwork, ResultCallback callback) {
        final RequestState state = new RequestState();
        state.callback = callback;
        state.pending.addAll(chapters);
        if (state.pending.isEmpty()) {
            if (state.callback != null) {
                state.callback.run(state.results);
            }
        } else {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    DOWNLOAD_SEMAPHORE.acquireUninterruptibly();
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            DiskCache cache = ChapterCache.this.openCache();
                            try {
                                List<String> pending = state.pending;
                                for (String pageKey : pending) {
                                    CacheEntry entry = ChapterCache.this.getEntry(pageKey);
                                    PageResult pageResult;
                                    // When the caller asks to skip the network and prefetch is
                                    // restricted by the app config, each key gets a PageResult
                                    // with code 1004 and no request is made.
                                    boolean useCache = skipNetwork && AppConfig.get().isPrefetchRestricted();
                                    if (useCache) {
                                        pageResult = new PageResult(1004);
                                    } else {
                                        HashMap params = new HashMap<>();
                                        // The entry's SHA-1 goes in the request parameters along
                                        // with its version and cloud id, and the call blocks on
                                        // get() so pages download strictly in order.
                                        params.put(Strings.decode(""), entry.sha1);
                                        pageResult = (PageResult) ChapterCache.this
                                                .requestPage(entry.uuidKey, cache, entry.version, entry.cloudId, params, null)
                                                .get();
                                    }
                                    state.results.put(pageKey, pageResult);
                                }
                            } catch (Throwable th) {
                                ChapterCache.this.releaseCache();
                                DOWNLOAD_SEMAPHORE.release();
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state.callback != null) {
                                            state.callback.run(state.results);
                                        }
                                    }
                                });
                                return;
                            }
                            ChapterCache.this.releaseCache();
                            DOWNLOAD_SEMAPHORE.release();
                            UiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (state.callback != null) {
                                        state.callback.run(state.results);
                                    }
                                }
                            });
                        }
                    });
                }
            }, Strings.decode(""));
        }
    }

    /**
     * Compares array identity, not contents. A layout counts as changed once the book's chapter-id
     * array has been replaced by a new object, even if the ids are equal. Layouts of other types
     * never count as changed.
     */
    public final boolean isLayoutChanged(LoadCallback layout) {
        if (!(layout instanceof ChapterCache.ChapterLayout)) {
            return false;
        }
        return ((ChapterLayout) layout).ids != cachedChapterIds;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public boolean isRemoteReady() {
        boolean o = supportsChapters();
        boolean z = false;
        if (!o) {
            return false;
        }
        if (new HashHelper(this.getBookUuid()).getStatus() == 1) {
            z = true;
        }
        return z;
    }

    /**
     * Reads the stored string under the chapter's cache key and holds a cache reference only for
     * the duration of the read.
     */
    public String readText(String pageKey) {
        DiskCache cache = openCache();
        try {
            return cache.readString(this.getBookUuidKey(pageKey));
        } finally {
            releaseCache();
        }
    }

    /**
     * Counts one more active loader and takes a cache reference before the scheduler exists. Both
     * are undone in the listener's onStop and onPause.
     */
    public TilePageScheduler openScheduler(PageLoader pageLoader, PageStateListener pageItem) {
        loaderCount.incrementAndGet();
        this.getStore().getWritableDb();
        final PageStateListener listener = (PageStateListener) pageItem;
        this.openCache();
        TilePageScheduler scheduler = new TilePageScheduler(new TileSource() {
            @Override
            public LayoutNode resolve(TilePageScheduler scheduler1, LayoutNode layoutNode) {
                try {
                    // A failure to prepare the book is ignored, so buildLayout below still decides
                    // the result: null when the book directory is missing.
                    ChapterCache.this.onLoadBook();
                } catch (Throwable th) {
                }
                if (ChapterCache.this.getSerialType() == BookSerialType.SERIAL) {
                    try {
                        String[] chapterIds = getChapterCloudIds();
                        // Only on the first resolve (no previous node) of a serial book whose
                        // first chapter is not yet in the disk cache: fetch that chapter, then
                        // prefetch up to three of its pages.
                        if (layoutNode == null && chapterIds.length > 0 && !ChapterCache.this.isChapterFree(chapterIds[0])) {
                            // One semaphore serves both waits; each acquire takes the permit
                            // released by the matching callback. If a callback runs before its
                            // acquire, the permit is already there.
                            final Semaphore semaphore = new Semaphore(0);
                            loadChapters(Arrays.asList(new String[]{chapterIds[0]}), new ResultCallback() {
                                public void onResult(Map<String, PageResult> map) {
                                    semaphore.release();
                                }

                                @Override
                                public void run(Object o) {
                                    onResult((Map) o);
                                }
                            });
                            semaphore.acquire();
                            List<String> list = getChapterList(chapterIds[0]);
                            // getChapterList only returns keys after the first chapter's list is
                            // in the cache, so the list can be empty, and then the callback fires
                            // at once. For example, a five-page chapter prefetches pages 0 to 2
                            // with skipNetwork set.
                            loadChapters(list.subList(0, Math.min(3, list.size())), true, new ResultCallback() {
                                public void onResult(Map<String, PageResult> map) {
                                    semaphore.release();
                                }

                                @Override
                                public void run(Object o) {
                                    onResult((Map) o);
                                }
                            });
                            semaphore.acquire();
                        }
                    } catch (Throwable th2) {
                    }
                }
                return ChapterCache.this.buildLayout();
            }

            @Override
            public void store(TilePageScheduler scheduler1, String pageKey, Selection selection, long[][] cache) {
                // Saves one row per call inside a transaction. The row holds the book id, kernel
                // version, selection, book file size and modification time, page key and the
                // serialized array. On an exception the transaction is ended without being marked
                // successful.
                assert cache != null;
                File file = getBookFile();
                CacheStore cacheStore = getStore();
                Database db = cacheStore.getWritableDb();
                try {
                    cacheStore.open();
                    db.beginTransaction();
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(Strings.decode(""), Long.valueOf(getId()));
                        contentValues.put(Strings.decode(""), ReaderEnv.get().getKernelVersion());
                        contentValues.put(Strings.decode(""), selection.toString());
                        contentValues.put(Strings.decode(""), file.length());
                        contentValues.put(Strings.decode(""), file.lastModified());
                        contentValues.put(Strings.decode(""), pageKey);
                        ByteArrayOutputStream o = new ByteArrayOutputStream();
                        new ObjectOutputStream(o).writeObject(cache);
                        contentValues.put(Strings.decode(""), o.toByteArray());
                        db.insert(Strings.decode(""), null, contentValues);
                        db.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    cacheStore.close();
                }
            }

            @Override
            public long[][] load(TilePageScheduler scheduler1, String pageKey, Selection selection) {
                boolean discard;
                File file = getBookFile();
                CacheStore cacheStore = getStore();
                Database db = cacheStore.getWritableDb();
                try {
                    cacheStore.open();
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(String.format(Strings.decodeFormat(""), new Object[]{
                                Strings.decode(""),
                                Strings.decode(""),
                                "" + getId()
                        }), null);
                        // Positioning past the last row makes the first moveToPrevious land on the
                        // last row.
                        cursor.moveToPosition(cursor.getCount());
                        // Rows are scanned from the newest; a stale or foreign row clears the stored entries
                        while (true) {
                            if (cursor.moveToPrevious()) {
                                long byteLen = cursor.getLong(cursor.getColumnIndex(Strings.decode("")));
                                long byteLen2 = cursor.getLong(cursor.getColumnIndex(Strings.decode("")));
                                String kernelVersion = cursor.getString(cursor.getColumnIndex(Strings.decode("")));
                                String name = cursor.isNull(cursor.getColumnIndex(Strings.decode("")))
                                        ? "" : cursor.getString(cursor.getColumnIndex(Strings.decode("")));
                                // && binds tighter than ||: size and modification time are
                                // compared only when the book file is not a directory, but a
                                // kernel version mismatch discards the rows in either case.
                                if (!file.isDirectory() && (byteLen != file.length() || byteLen2 != file.lastModified())
                                        || !kernelVersion.equals(ReaderEnv.get().getKernelVersion())) {
                                    discard = true;
                                } else {
                                    if (TextUtils.equals(name, pageKey)) {
                                        Selection selection2 = Selection.fromString(cursor.getString(cursor.getColumnIndex(Strings.decode(""))));
                                        // A row for this page with another or unparsable selection
                                        // is skipped, and the scan moves to the previous row.
                                        if (selection2 == null || !selection.equals(selection2)) {
                                            continue;
                                        }
                                        byte[] blob = cursor.getBlob(cursor.getColumnIndex(Strings.decode("")));
                                        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob));
                                        try {
                                            // A blob that cannot be deserialized gives null, and
                                            // the stored rows are left in place.
                                            return (long[][]) in.readObject();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            return null;
                                        }
                                    }
                                    // The newest row that is still valid belongs to a different
                                    // page, which also triggers the clear-out. For example, rows A
                                    // then B with pageKey A: B is read first, so the rows are
                                    // cleared and null is returned.
                                    discard = true;
                                }
                            } else {
                                // Running out of rows without a match deletes nothing.
                                discard = false;
                            }
                            break;
                        }
                        if (discard) {
                            db.beginTransaction();
                            try {
                                db.execSQL(String.format(Strings.decodeFormat(""), new Object[]{
                                        Strings.decode(""),
                                        Strings.decode(""),
                                        "" + ChapterCache.this.getId()
                                }));
                                db.setTransactionSuccessful();
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }
                        }
                        return null;
                    } catch (Exception ex3) {
                        ex3.printStackTrace();
                        return null;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } finally {
                    cacheStore.close();
                }
            }
        });
        scheduler.addListener(new PageStateListener() {
            @Override
            public void onStart(DocumentModel book) {
                // A non-empty pending revision that differs from the current one is applied when
                // the scheduler starts, before the wrapped listener is told.
                if (!TextUtils.isEmpty(getPendingRevision()) && !getPendingRevision().equals(getRevision())) {
                    ChapterCache.this.setRevision(getPendingRevision());
                }
                if (listener != null) {
                    listener.onStart(book);
                }
            }

            @Override
            public void onStartWith(DocumentModel book, PdfElement element) {
                if (listener != null) {
                    listener.onStartWith(book, element);
                }
            }

            @Override
            public void onStop(DocumentModel book) {
                // Undoes the loader count and cache reference taken in openScheduler; onPause does
                // the same.
                ChapterCache.this.loaderCount.decrementAndGet();
                if (listener != null) {
                    listener.onStop(book);
                }
                releaseCache();
            }

            @Override
            public void onPause(DocumentModel book) {
                ChapterCache.this.loaderCount.decrementAndGet();
                if (listener != null) {
                    listener.onPause(book);
                }
                releaseCache();
                // Pausing also invalidates the book's purchase record in the registry, so later
                // lookups do not use the cached one.
                BookRegistry.getInstance().invalidate(getBookUuid());
            }

            @Override
            public void onResume(DocumentModel book) {
                if (listener != null) {
                    listener.onResume(book);
                }
            }

            @Override
            public void onError(DocumentModel book) {
                if (listener != null) {
                    listener.onError(book);
                }
            }

            @Override
            public void onFinish(DocumentModel book) {
                if (listener != null) {
                    listener.onFinish(book);
                }
            }
        });
        scheduler.setSource((app.pdf.layout.page.BookContext) null);
        return scheduler;
    }

    /**
     * Parses the chapter's page list from the cached JSON under its cache key, decoding the bytes
     * first when the content is text-encoded, and registers one CacheEntry per array item. A
     * missing key or a parse failure returns an empty list that is not memoized, so a later call
     * tries again. A successfully parsed array, even an empty one, is memoized.
     */
    protected List<CacheEntry> loadEntries(String chapterId) {
        List<CacheEntry> cached = this.chapterListCache.get(chapterId);
        if (cached != null) {
            return cached;
        }
        List<CacheEntry> entries = Collections.emptyList();
        DiskCache cache = openCache();
        try {
            SeekableInputStream inputStream;
            ByteArrayOutputStream output;
            try {
                String key = getBookUuidKey(chapterId);
                if (!cache.exists(key)) {
                    return entries;
                }
                inputStream = cache.openSnapshot(key);
                output = new ByteArrayOutputStream(2048);
                try {
                    IoUtils.copyStream(inputStream, output);
                    byte[] bytes = getContentInfo().textEncoded
                            ? DkUtils.decodeText(output.toByteArray()) : output.toByteArray();
                    String json = new String(bytes, Strings.decode(""));
                    JSONArray array = JsonHelper.optArray(new JSONObject(json), Strings.decode(""), new JSONArray());
                    ArrayList<CacheEntry> parsed = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String sha1 = item.optString(Strings.decode(""), "");
                        String cloudId = item.optString(Strings.decode(""), "");
                        long version = item.optLong(Strings.decode(""), -1L);
                        int width = item.optInt(Strings.decode(""), -1);
                        int height = item.optInt(Strings.decode(""), -1);
                        // Page keys are the chapter id, a separator and the item index, so keys
                        // are stable only while the JSON order is.
                        String pageKey = chapterId + Strings.decode("") + i;
                        parsed.add(addEntry(pageKey,
                                new String(new StringBuilder()
                                        .append(Strings.decode(""))
                                        .append(TextUtils.isEmpty(sha1) ? pageKey : sha1).toString()),
                                cloudId, sha1, version, width, height));
                    }
                    // If another thread stored a list first, its list is returned and the one
                    // parsed here is discarded.
                    this.chapterListCache.putIfAbsent(chapterId, parsed);
                    entries = this.chapterListCache.get(chapterId);
                } catch (Throwable th) {
                    IoUtils.closeQuietly((Closeable) inputStream);
                    IoUtils.closeQuietly(output);
                    throw th;
                }
            } catch (Throwable th) {
                return entries;
            }
            try {
                IoUtils.closeQuietly((Closeable) inputStream);
                IoUtils.closeQuietly(output);
            } catch (Throwable th) {
            }
        } finally {
            releaseCache();
        }
        return entries;
    }

    @Override
    public boolean isChapterFree(String chapterId) {
        DiskCache cache = openCache();
        try {
            return cache.exists(getBookUuidKey(chapterId));
        } finally {
            releaseCache();
        }
    }

    @Override
    public List<String> getChapterList(String chapterId) {
        List<CacheEntry> entries = loadEntries(chapterId);
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<String> keys = new ArrayList<>(entries.size());
        for (CacheEntry entry : entries) {
            keys.add(entry.invKey);
        }
        return keys;
    }

    @Override
    public boolean isChapterDownloaded(String pageKey) {
        CacheEntry entry = getEntry(pageKey);
        if (entry == null) {
            return false;
        }
        DiskCache cache = openCache();
        try {
            return cache.exists(entry.uuidKey);
        } finally {
            releaseCache();
        }
    }

    @Override
    public final BookType getBookFormat() {
        return BookType.SBK;
    }

    @Override
    public final boolean isOnlineSerial() {
        return true;
    }

    /**
     * Lists readable chapter ids in order: every chapter when the whole book is paid, otherwise
     * those with price 0 or in the paid set. The ids array holds pairs of chapter id and cloud id,
     * and prices has one value per pair.
     */
    @Override
    public final List<String> getReadableChapters() {
        PageRef purchase = BookRegistry.getInstance().find(getBookUuid());
        HashSet set = new HashSet<>();
        int i = 0;
        boolean entirePaid;
        if (purchase != null) {
            entirePaid = purchase.isEntirePaid();
            if (!entirePaid) {
                String[] paidChaptersId = purchase.getPaidChaptersId();
                for (int j = 0; j < paidChaptersId.length; j++) {
                    set.add(paidChaptersId[j]);
                }
            }
        } else {
            entirePaid = false;
        }
        String[] ids;
        short[] prices;
        try {
            // ids and prices are read under the same store lock, so they come from one consistent
            // state of the book.
            getStore().lock(getId());
            ids = getChapterCloudIds();
            prices = getChapterPrices();
        } finally {
            getStore().unlock(getId());
        }
        // Only pairs that have a price are considered. For example, 6 ids (3 pairs) and 2 prices
        // check chapters ids[0] and ids[2] only.
        int min = Math.min(ids.length / 2, prices.length);
        LinkedList<String> list = new LinkedList<>();
        for (; i < min; i++) {
            String chapterId = ids[i * 2];
            short price = prices[i];
            if (!entirePaid) {
                if (price == 0 || set.contains(chapterId)) {
                    list.add(chapterId);
                }
            } else {
                list.add(chapterId);
            }
        }
        return list;
    }

    @Override
    protected void onLoadBook() throws IOException {
        if (getBookContext() == BookContext.CLOUD_ONLY) {
            try {
                getStore().lock(getId());
                load();
                // Rechecked after load(), because load may have changed the context while the lock
                // was being taken.
                if (getBookContext() == BookContext.CLOUD_ONLY) {
                    setBookContext(BookContext.NORMAL);
                    // The flag values 240 and 3 are cleared, 64 is added on the cloud info and 72
                    // on the book, before saving and notifying listeners.
                    cloudInfo.clearFlags(240);
                    cloudInfo.clearFlags(3);
                    cloudInfo.addFlags(64);
                    addFlags(72);
                    save();
                    notifyStateChanged();
                }
            } finally {
                getStore().unlock(getId());
            }
        }
        if (hasLocalFile()) {
            return;
        }
        File file = getBookFile();
        // mkdirs returns false when the directory already exists, so the exists() check below
        // decides success.
        file.mkdirs();
        if (file.exists()) {
            return;
        }
        Logger logger = Logger.get();
        LogLevel level = LogLevel.ERROR;
        String message = Strings.decode("") + file.getAbsolutePath();
        logger.log(level, Strings.decode(""), message);
        throw new IOException();
    }

    @Override
    public boolean supportsChapters() {
        return true;
    }

    @Override
    public app.pdf.layout.page.BookContext createCacheInfo() {
        return buildLayout();
    }

    @Override
    public boolean isImported() {
        return false;
    }

    /**
     * Immutable description of one page of a chapter. invKey is the page key, uuidKey is the
     * disk-cache key of the page's content, and a width or height of -1 means unknown.
     */
    protected static class CacheEntry {
        public final String invKey;
        public final String uuidKey;
        public final String cloudId;
        public final String sha1;
        public final long version;
        public final int width;
        public final int height;

        public CacheEntry(String invKey, String uuidKey, String cloudId, String sha1,
                          long version, int width, int height) {
            this.invKey = invKey;
            this.uuidKey = uuidKey;
            this.cloudId = cloudId;
            this.sha1 = sha1;
            this.version = version;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Mutable state shared between a loadChapters call and its worker threads: keys still to
     * fetch, results gathered so far, and the callback to deliver them to.
     */
    static class RequestState {
        public final LinkedList<String> pending = new LinkedList<String>();
        public final Map<String, PageResult> results = new HashMap<String, PageResult>();
        public ResultCallback callback = null;
    }

    /**
     * Snapshot of the book's chapter ids and SHA-1s, with one ChapterItem per id pair.
     * compareLayout relies on the arrays being the same objects to detect changes.
     */
    private class ChapterLayout implements LoadCallback {
        private final String[] ids;
        private final String[] sha1s;
        private final ArrayList<PageRange> items;

        public ChapterLayout() {
            // Both arrays are read under one store lock so the ids and SHA-1s come from the same
            // state.
            ChapterCache.this.getStore().lock(ChapterCache.this.getId());
            try {
                this.ids = ChapterCache.this.getChapterCloudIds();
                this.sha1s = ChapterCache.this.getChapterSha1s();
            } finally {
                ChapterCache.this.getStore().unlock(ChapterCache.this.getId());
            }
            // Holding a reference across the loop keeps the shared handle open while each
            // ChapterItem constructor calls isChapterFree, instead of opening and closing it once
            // per chapter.
            ChapterCache.this.openCache();
            try {
                this.items = new ArrayList<PageRange>(this.ids.length / 2);
                for (int i = 0; i < this.ids.length; i += 2) {
                    int index = i / 2;
                    String chapterId = this.ids[i];
                    String cloudId = this.ids[i + 1];
                    // sha1s is indexed per pair, so it must have at least ids.length / 2 elements.
                    String sha1 = this.sha1s[index];
                    this.items.add(new ChapterItem(ChapterCache.this, chapterId,
                            cloudId, sha1));
                }
            } finally {
                ChapterCache.this.releaseCache();
            }
        }

        @Override
        public int getSize() {
            return this.items.size();
        }

        @Override
        public int compareLayout(LoadCallback l) {
            if (this == l) {
                return 0;
            }
            ChapterLayout layout = (ChapterCache.ChapterLayout) l;
            if (this.ids != layout.ids || this.sha1s != layout.sha1s) {
                return 2;
            }
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).isLocked() != layout.items.get(i).isLocked()) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public PageRange getRange(int i) {
            // Out-of-range indexes give null instead of throwing.
            return i >= 0 && i < this.items.size() ? this.items.get(i) : null;
        }
    }

    /**
     * One cached page image, drawn straight from the disk cache. Its size comes from the entry
     * when known, otherwise from decoding only the image bounds.
     */
    class PageImage implements RenderablePage {
        private final CacheEntry entry;
        private int width = -1;
        private int height = -1;

        public PageImage(CacheEntry entry) {
            this.entry = entry;
        }

        /**
         * Decodes only the image header (inJustDecodeBounds) so no pixel memory is used. When the
         * page is not cached or decoding fails, the fields stay -1.
         */
        private boolean loadSize() {
            if (this.entry.width > 0 && this.entry.height > 0) {
                this.width = this.entry.width;
                this.height = this.entry.height;
                return true;
            }
            DiskCache cache = ChapterCache.this.openCache();
            try {
                if (!isVisible()) {
                    return false;
                }
                SeekableInputStream inputStream = cache.openSnapshot(this.entry.uuidKey);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, new Rect(), options);
                    this.width = options.outWidth;
                    this.height = options.outHeight;
                } finally {
                    IoUtils.closeQuietly((Closeable) inputStream);
                }
            } catch (Throwable th) {
            } finally {
                ChapterCache.this.releaseCache();
            }
            return false;
        }

        public boolean isCached() {
            DiskCache cache = ChapterCache.this.openCache();
            try {
                return cache.exists(this.entry.uuidKey);
            } finally {
                ChapterCache.this.releaseCache();
            }
        }

        @Override
        public boolean draw(Canvas canvas, Rect rect) {
            DiskCache cache = ChapterCache.this.openCache();
            try {
                if (!isVisible()) {
                    ChapterCache.this.releaseCache();
                    return false;
                }
                SeekableInputStream inputStream = cache.openSnapshot(this.entry.uuidKey);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, rect, new Rect(0, 0, rect.width(), rect.height()), null);
                        bitmap.recycle();
                    }
                } finally {
                    IoUtils.closeQuietly((Closeable) inputStream);
                }
            } catch (Throwable th) {
                ChapterCache.this.releaseCache();
                return false;
            }
            ChapterCache.this.releaseCache();
            return true;
        }

        @Override
        public int getWidth() {
            if (this.width > 0) {
                return this.width;
            }
            loadSize();
            return this.width;
        }

        @Override
        public String getName() {
            return this.entry.invKey;
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getSubtitle() {
            return "";
        }

        @Override
        public int getHeight() {
            if (this.height > 0) {
                return this.height;
            }
            loadSize();
            return this.height;
        }

        @Override
        public boolean isVisible() {
            return isCached();
        }
    }

    /**
     * One chapter in a layout. Its locked state is fixed when it is built, and its pages are
     * loaded on first use.
     */
    private static class ChapterItem implements PageRange {
        final ChapterCache owner;
        private final AtomicReference<ArrayList<PageImage>> pages;
        private final String chapterId;
        private final String cloudId;
        private final String sha1;
        private final boolean locked;

        public ChapterItem(ChapterCache owner, String chapterId, String cloudId, String sha1) {
            this.owner = owner;
            this.pages = new AtomicReference<ArrayList<ChapterCache.PageImage>>();
            this.chapterId = chapterId;
            this.cloudId = cloudId;
            this.sha1 = sha1;
            // Locked when the chapter's content was not in the disk cache when the layout was
            // built. Later downloads are only seen by a new layout.
            this.locked = !owner.isChapterFree(this.chapterId);
        }

        /**
         * Builds the page list once. When two threads race, compareAndSet keeps the first list,
         * and both then read that same list. Locked chapters and chapters with no entries report
         * no pages.
         */
        private boolean loadPages() {
            if (this.locked) {
                return false;
            }
            if (this.pages.get() != null) {
                return true;
            }
            List<CacheEntry> entries = this.owner.loadEntries(this.chapterId);
            if (entries.size() < 1) {
                return false;
            }
            ArrayList<PageImage> pages = new ArrayList<ChapterCache.PageImage>(entries.size());
            for (CacheEntry entry : entries) {
                pages.add(this.owner.new PageImage(entry));
            }
            this.pages.compareAndSet(null, pages);
            return this.pages.get() != null;
        }

        @Override
        public RenderablePage getPage(int i) {
            // Returns null for a locked or empty chapter and for an index outside the page count.
            if (!loadPages()) {
                return null;
            }
            if (i >= 0 && i < getPageCount()) {
                return this.pages.get().get(i);
            }
            return null;
        }

        @Override
        public boolean isLocked() {
            return this.locked;
        }

        @Override
        public int getPageCount() {
            // Locked or unparsable chapters report 0 pages, which triggers the lazy load on first
            // call.
            if (!loadPages()) {
                return 0;
            }
            return this.pages.get().size();
        }

        @Override
        public String getChapterId() {
            return this.chapterId;
        }

        @Override
        public String getCloudId() {
            return this.cloudId;
        }

        @Override
        public String getSha1() {
            return this.sha1;
        }
    }
}
