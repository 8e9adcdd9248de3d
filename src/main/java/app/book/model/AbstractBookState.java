/*
 * Keeps a store book's per-book state on top of BookItem. That state covers chapter ids and
 * titles, prices and sha1s, licence and discount data, and the store's serial record, and each
 * change sets a flag so writeValues stores only what changed. Many accessors take the store's
 * per-book lock and call load() first, so reads and edits work on a loaded record. Store details
 * arrive through loadDetail or getChapterIdsOrFetch and are merged by updateBookDetail. Chapter
 * content is fetched by requestPage through one shared DownloadJob per target, which tries the
 * chapter servers and a fallback source in turn, while fetchChapterInfo turns chapter ids into
 * download requests from the cached detail or the store API.
 */
package app.book.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.duokan.reader.ReaderEnv;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.privacy.common.Logger.CursorUtils;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.privacy.storage.io.CloneableOutputStream;
import app.privacy.storage.io.DiskCache;
import app.privacy.storage.io.FileUtils;
import app.privacy.storage.io.IoUtils;
import app.privacy.storage.io.SeekableInputStream;
import app.privacy.storage.io.TempFileException;
import android.util.Base64;
import app.main.core.net.http.FileDownloader;
import app.main.core.net.http.Options;
import app.reader.common.event.AutoPayEvent;
import app.core.util.Digests;
import app.pdf.core.callback.ResultCallback;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import com.duokan.core.sys.NameValuePair;
import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountTask;
import app.login.core.AccountManager;
import app.core.main.features.external.FreeCountdownChecker;
import app.api.book.PurchaseType;
import app.cloud.books.BookRegistry;
import app.reader.core.store.api.ChapterInfo;
import app.cloud.books.PrivilegeManager;
import app.reader.model.chapter.BookSchema.BooksTable.ColumnIndex;
import app.reader.model.chapter.BookSchema.BooksTable.ColumnName;
import app.main.reader.domain.report.ErrorReporter;
import app.api.book.AppConfig;
import app.api.book.AudioDetail;
import app.reader.core.store.api.FictionDetail;
import app.api.book.BookDetailResponse;
import app.reader.core.store.api.PageHit;
import app.api.book.ChapterPurchaseList;
import app.api.book.ChapterPurchase;
import app.api.book.AudioDetail.Fiction;
import app.main.reader.domain.store.FictionService;
import app.core.main.domain.store.BookEndpoints;
import app.api.book.StoreApiClient;

public abstract class AbstractBookState extends BookItem {

    /**
     * Five permits held in one static semaphore, so the limit is shared by every book instance
     * rather than kept per book.
     */
    protected static final Semaphore DOWNLOAD_SEMAPHORE = new Semaphore(5);
    /**
     * Downloads in flight, keyed by a string formatted from the target and its cache. Every read
     * and write of the map in this class happens inside synchronized (PENDING_DOWNLOADS), which
     * lets a second request for the same target join the running job instead of downloading again.
     */
    private static final HashMap<String, DownloadJob> PENDING_DOWNLOADS = new HashMap<>();
    /**
     * Work queued by onFlagsChanged for the base class to run; nextPendingFuture drains it one
     * element at a time and gets null once it is empty.
     */
    protected final ConcurrentLinkedQueue<RunnableFuture<Void>> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Lazily read copies of the serial chapter columns, where cachedChapterIds holds two entries
     * per chapter, the cloud id then the title. Null means not read yet, and an empty array means
     * read but nothing usable, so the database is queried at most once until a setter replaces the
     * array.
     */
    protected String[] cachedChapterIds = null;
    protected short[] cachedChapterPrices = null;
    protected String[] cachedChapterSha1s = null;
    /**
     * Detail handed in by setBookDetail; fetchChapterInfo reads chapter urls from it before going
     * to the network, and writeValues does not store it.
     */
    private AudioDetail bookDetail = null;
    /**
     * The single serial sync task of this book; onFlagsChanged reuses it while it is still running
     * and cancels it when the flags say syncing should stop.
     */
    private RunnableFuture<Void> syncTask = null;
    /**
     * The store's serial record, null until it is read from the cursor or built by
     * updateBookDetail; several methods return early or fall back to a new FictionInfo while it is
     * null.
     */
    private FictionInfo serialDetail = null;
    /**
     * Chapters added by detail updates since the count was last reset; restored from the
     * SERIAL_UPDATES column and written back under flag 8192.
     */
    private int serialUpdates = 0;
    /**
     * Keeps the licence status as the raw string from the cursor until getDrmStatus parses it on
     * first use; writeValues stores it under flag 128.
     */
    private final ValueHolder drmHolder = new ValueHolder();
    /**
     * Keeps the serial discount list the same way, raw string first and parsed by getDiscountInfo
     * on demand; stored under flag 512.
     */
    private final ValueHolder discountHolder = new ValueHolder();

    /**
     * Collects per-id results for one batch of chapter ids. Each record call puts a result under
     * its id and removes one occurrence of that id from remaining, so a duplicated id needs one
     * record per occurrence before remaining empties.
     */
    protected static class PendingBatch {
        private final List<String> ids;
        private final List<String> remaining;
        private final Map<String, PageResult> results;
        private final ResultCallback callback;

        public PendingBatch(List list, ResultCallback resultCallback) {
            this.ids = list;
            // A separate copy, so removing answered ids leaves the list returned by getIds
            // untouched.
            this.remaining = new LinkedList<String>(list);
            this.results = new HashMap<>();
            this.callback = resultCallback;
        }

        public Map<String, PageResult> getResults() {
            return this.results;
        }

        public void record(String str, PageResult pageResult) {
            this.results.put(str, pageResult);
            this.remaining.remove(str);
        }

        public List<String> getIds() {
            return this.ids;
        }

        public List<String> getRemaining() {
            return this.remaining;
        }

        /**
         * Does nothing when no callback was given; otherwise passes the live results map, not a
         * copy.
         */
        public void flush() {
            ResultCallback resultCallback = this.callback;
            if (resultCallback != null) {
                resultCallback.run(getResults());
            }
        }
    }

    /**
     * Static switch read by every DownloadJob; while it is on, jobs start with the fallback source
     * instead of the chapter servers.
     */
    public static final void setDebugMode(boolean z) {
        DownloadJob.debugMode = z;
    }

    protected AbstractBookState(CacheStore cacheStore, long j2, BookContainerType bookContainerType, BookSerialType bookSerialType, BookContext bookContext, boolean z, boolean z2) {
        super(cacheStore, j2, bookContainerType, bookSerialType, bookContext, z, z2);
    }

    /**
     * Restores the columns this class owns from a row; the licence and discount strings stay raw
     * until their getters parse them.
     */
    protected AbstractBookState(CacheStore cacheStore, Cursor cursor) {
        super(cacheStore, cursor);
        this.serialUpdates = CursorUtils.getIntOrDefault(cursor, ColumnIndex.SERIAL_UPDATES.ordinal(), 0);
        this.drmHolder.setValue(CursorUtils.getStringOrDefault(cursor, ColumnIndex.DRM.ordinal(), null));
        this.discountHolder.setValue(CursorUtils.getStringOrDefault(cursor, ColumnIndex.SERIAL_DISCOUNT_INFO.ordinal(), null));
    }

    /**
     * Gives the base class the next queued task, or null when the queue is empty.
     */
    @Override
    protected RunnableFuture<?> nextPendingFuture() {
        return this.pendingTasks.poll();
    }

    public abstract void loadChapters(List<String> list);

    public abstract void loadChapters(List list, ResultCallback resultCallback);

    public abstract void loadChapters(List list, boolean z, ResultCallback resultCallback);

    /**
     * Opens through the store and saves this book before forwarding onLoaded; errors reach the
     * caller's callback unchanged, and a null callback is skipped.
     */
    public final void open(final BookOpener.BookCallback bookCallback) {
        getStore().openBook(this, new BookOpener.BookCallback() {
            @Override
            public void onError(String str) {
                if (bookCallback != null) {
                    bookCallback.onError(str);
                }
            }

            @Override
            public void onLoaded(BookItem bookItem) {
                AbstractBookState.this.save();
                if (bookCallback != null) {
                    bookCallback.onLoaded(bookItem);
                }
            }
        });
    }

    /**
     * Subclasses decide how a page id maps to a download; the overloads below give them the
     * shared, de-duplicated DownloadJob path.
     */
    protected abstract Future requestPage(String str, long j2, String str2, Map map, ResultCallback resultCallback, Options.ProgressCallback progressCallback);

    protected Future requestPage(String str, DiskCache diskCache, long j2, String str2, Map map, ResultCallback resultCallback) {
        return requestPage(str, diskCache, j2, str2, map, resultCallback, (Options.ProgressCallback) null, (Options.Extras) null);
    }

    /**
     * Runs the download on the calling thread, not on a pool. The first caller for a target and
     * cache creates the DownloadJob, registers it and runs its FutureTask to completion. A caller
     * that finds a job already registered only adds its callback and gets the same future back at
     * once. After the run the entry is removed so a later request starts fresh, and every callback
     * gathered meanwhile receives the job's PageResult on the main thread.
     */
    protected Future requestPage(String str, DiskCache diskCache, long j2, String str2, Map map, ResultCallback resultCallback, Options.ProgressCallback progressCallback, Options.Extras extras) {
        Logger.get().log(LogLevel.INFO, Strings.getString(""), Thread.currentThread().getName());
        // The map key combines the target and the cache, so the same target in two caches makes
        // two separate jobs.
        final String format = String.format(Strings.getString(""), new Object[]{str, diskCache});
        DownloadJob job;
        boolean z;
        synchronized (PENDING_DOWNLOADS) {
            job = PENDING_DOWNLOADS.get(format);
            if (job == null) {
                job = new DownloadJob(str, diskCache, j2, str2, map, progressCallback, extras);
                PENDING_DOWNLOADS.put(format, job);
                z = true;
            } else {
                z = false;
            }
            // Added under the same lock that guards the map, so a joining caller's callback is
            // already in the list when the running caller removes the entry and posts the
            // callbacks.
            if (resultCallback != null) {
                ((LinkedList) job.callbacks).add(resultCallback);
            }
        }
        // Joined an existing job: the returned future may still be running, and the result arrives
        // through the callback.
        if (!z) {
            return job.task;
        }
        final DownloadJob finishedJob = job;
        // FutureTask.run records an exception from call() in the future instead of throwing it, so
        // the catch below sees only what escapes run itself; both paths remove the entry and
        // deliver the same result object.
        try {
            job.task.run();
        } catch (Throwable th) {
            synchronized (PENDING_DOWNLOADS) {
                PENDING_DOWNLOADS.remove(format);
            }
            if (!job.callbacks.isEmpty()) {
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ResultCallback callback : (LinkedList<ResultCallback>) (LinkedList) finishedJob.callbacks) {
                            callback.run(finishedJob.result);
                        }
                    }
                });
            }
            return job.task;
        }
        // Removing the key before posting means a request arriving now starts a new job; after a
        // successful download that job finds the target present and ends with status 1 from
        // loadUrl.
        synchronized (PENDING_DOWNLOADS) {
            PENDING_DOWNLOADS.remove(format);
        }
        if (job.callbacks.isEmpty()) {
            return job.task;
        }
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                for (ResultCallback callback : (LinkedList<ResultCallback>) (LinkedList) finishedJob.callbacks) {
                    callback.run(finishedJob.result);
                }
            }
        });
        return job.task;
    }

    /**
     * One download of a target, shared by every caller that asked for it while it ran; callers
     * read result once the task has finished.
     */
    private static class DownloadJob {

        /**
         * Set through setDebugMode; being static, it affects every job started afterwards.
         */
        public static boolean debugMode;
        // Above zero the chapter servers are tried first, below zero the fallback source is
        private static final AtomicInteger directScore = new AtomicInteger(0);

        /**
         * Filled by requestPage under the PENDING_DOWNLOADS lock and read on the main thread after
         * the task finishes.
         */
        public final LinkedList<ResultCallback> callbacks = new LinkedList<>();
        /**
         * One PageResult per job, overwritten on each attempt, so callers see the status, host and
         * fallback flag of the last attempt made.
         */
        public PageResult result = new PageResult();
        /**
         * The latest throwable caught by loadUrl. It is kept across attempts, so errorMessage and
         * the timeout checks can reflect an earlier attempt when a later one fails without
         * throwing.
         */
        public Throwable lastError = null;
        public final String target;
        public final DiskCache cache;
        /**
         * Expected byte count; when it is above zero, a download of any other length is rejected
         * with 1007.
         */
        public final long expectedLength;
        /**
         * Candidate chapter server urls split from one string; a direct attempt tries them in
         * order, and the fallback looks the same array up in the app config.
         */
        public final String[] urls;
        /**
         * Request parameters; loadUrl reads the expected digest prefix from it.
         */
        public final Map<String, String> params;
        private final Options.ProgressCallback progress;
        private final Options.Extras extras;
        /**
         * The job's work; requestPage runs it on the first caller's thread and hands it to every
         * caller as a Future.
         */
        public final FutureTask<PageResult> task;

        public DownloadJob(String str, DiskCache diskCache, long j2, String str2, Map<String, String> map, Options.ProgressCallback progressCallback, Options.Extras extras) {
            this.target = str;
            this.cache = diskCache;
            this.expectedLength = j2;
            this.urls = str2.split(Strings.getFormat(""));
            this.params = map;
            this.progress = progressCallback;
            this.extras = extras;
            this.task = new FutureTask<>(new Callable<PageResult>() {
                @Override
                public PageResult call() throws Exception {
                    // Direct means chapter servers first. With debug off and the shared score at
                    // zero or above, the servers go first; a negative score, built up by slow
                    // direct attempts, starts with the fallback.
                    boolean direct = !DownloadJob.debugMode && DownloadJob.directScore.get() >= 0;
                    int attempts = 0;
                    // Alternates between the chapter servers and the fallback source, at most twice
                    while (result.statusCode != 0 && result.statusCode != 1 && attempts < 2) {
                        if (direct) {
                            boolean slow = false;
                            for (int index = 0; index < urls.length; index++) {
                                String url = urls[index];
                                // The first server gets a retry count of 2 and each later server
                                // 0.
                                result.statusCode = loadUrl(url, new FileDownloader().setRetryCount(index == 0 ? 2 : 0));
                                result.fallback = false;
                                // Records the address the server's host resolves to, whereas the
                                // fallback branch records only the host name.
                                result.host = InetAddress.getByName(new URL(url).getHost()).getHostAddress();
                                result.errorMessage = lastError == null ? null : lastError.toString();
                                // 0 means the target was written and 1 that it was already there;
                                // either one stops the server list, and the while condition then
                                // ends the loop.
                                if (result.statusCode == 0 || result.statusCode == 1) {
                                    break;
                                }
                                // A timeout or a length or digest mismatch (1007, 1008) marks the
                                // direct path slow, which lowers the shared score by one after the
                                // whole server list has been tried.
                                if (lastError instanceof SocketTimeoutException) {
                                    slow = true;
                                } else if (result.statusCode == 1008 || result.statusCode == 1007) {
                                    slow = true;
                                }
                                // Only I/O failures (1005) with a caught throwable are reported,
                                // together with the url that failed.
                                if (result.statusCode == 1005 && lastError != null) {
                                    ErrorReporter.getInstance().report(url, lastError);
                                }
                            }
                            if (slow) {
                                DownloadJob.directScore.decrementAndGet();
                            }
                        } else {
                            // Looks up a fallback url for these server urls in the app config;
                            // with no match this pass changes nothing and the loop switches back
                            // to direct.
                            NameValuePair<String> match = AppConfig.getInstance().findMatch(urls);
                            if (match != null) {
                                LinkedList headers = new LinkedList<>();
                                // The matched entry's name is sent Base64-encoded, without line
                                // wrapping, in a request header to the fallback url.
                                headers.add(new NameValuePair<>(Strings.getString(""), Base64.encodeToString(match.getName().getBytes(), Base64.NO_WRAP)));
                                result.statusCode = loadUrl(match.getValue(), new FileDownloader().setHeaders(headers));
                                result.fallback = true;
                                result.host = new URL(match.getValue()).getHost();
                                result.errorMessage = lastError == null ? null : lastError.toString();
                                // Mirrors the direct branch: a slow fallback raises the score and
                                // pulls later jobs toward the chapter servers. For example, two
                                // slow direct jobs move the score from 0 to -2, so later jobs
                                // start with the fallback until two slow fallback attempts bring
                                // it back to 0.
                                if (lastError instanceof SocketTimeoutException) {
                                    DownloadJob.directScore.incrementAndGet();
                                } else if (result.statusCode == 1008 || result.statusCode == 1007) {
                                    DownloadJob.directScore.incrementAndGet();
                                }
                                if (result.statusCode == 1005 && lastError != null) {
                                    ErrorReporter.getInstance().report(match.getValue(), lastError);
                                }
                            }
                        }
                        // Switching after every pass, with at most two passes, means a job tries
                        // each path at most once, for example direct and then fallback.
                        direct = !direct;
                        attempts++;
                    }
                    return result;
                }
            });
        }

        /**
         * Downloads one url into the target and returns a status: 0 written, 1 target already
         * present, 1003 empty url, 1005 I/O failure, 1006 temp-file or rename failure, 1007 empty
         * or wrong length, 1008 digest mismatch, 1000 any other throwable. Data goes to a
         * temporary entry first and reaches the target only by a rename after the length and
         * digest checks have passed.
         */
        private int loadUrl(String url, FileDownloader fileDownloader) {
            if (TextUtils.isEmpty(url)) {
                return 1003;
            }
            // Temporary key derived from the target; the finally below removes it whatever the
            // outcome.
            String tempKey = this.target + Strings.getString("");
            int status = 1;
            if (this.cache != null) {
                // An earlier job may already have produced the target, which counts as status 1
                // with no download.
                if (this.cache.exists(this.target)) {
                    return 1;
                }
                try {
                    if (this.expectedLength > 0) {
                        this.cache.touch(tempKey, this.expectedLength);
                    }
                    CloneableOutputStream entry = this.cache.openEditor(tempKey);
                    try {
                        fileDownloader.setProgress(this.progress);
                        fileDownloader.setExtras(this.extras);
                        long length = Options.download(url, entry, fileDownloader);
                        // A download of less than one byte always fails, and so does one whose
                        // length differs from a positive expectedLength; for example, 4,000 bytes
                        // against an expected 4,096 returns 1007.
                        if (length < 1 || (this.expectedLength > 0 && length != this.expectedLength)) {
                            Logger.get().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), Long.valueOf(length), url, this.target);
                            return 1007;
                        }
                    } finally {
                        IoUtils.closeQuietly(entry);
                    }
                    SeekableInputStream snapshot = this.cache.openSnapshot(tempKey);
                    try {
                        // Two parameters can carry an expected digest. The first is the only one
                        // checked when it is present, and the second is checked only when the
                        // first is empty. A match needs the computed digest only to start with the
                        // given value, so a shortened value passes.
                        if (!TextUtils.isEmpty(this.params.get(Strings.getString("")))) {
                            if (!Digests.digest(snapshot, Strings.getString("")).startsWith(this.params.get(Strings.getString("")))) {
                                return 1008;
                            }
                        } else if (!TextUtils.isEmpty(this.params.get(Strings.getString("")))
                                && !Digests.digest(snapshot, Strings.getString("")).startsWith(this.params.get(Strings.getString("")))) {
                            return 1008;
                        }
                    } finally {
                        IoUtils.closeQuietly((Closeable) snapshot);
                    }
                    // When the rename fails but the target exists anyway, status 1 reports it as
                    // present.
                    if (!this.cache.renameEntry(tempKey, this.target)) {
                        return !this.cache.exists(this.target) ? 1006 : status;
                    }
                    return 0;
                } catch (Throwable th) {
                    if (this.cache.exists(this.target)) {
                        return 1;
                    }
                    this.lastError = th;
                    Logger.get().log(LogLevel.ERROR, Strings.getString(""), String.format(Strings.getString(""), new Object[]{url, this.target}), th);
                    if (th instanceof TempFileException) {
                        return 1006;
                    }
                    return th instanceof IOException ? 1005 : 1000;
                } finally {
                    // Runs on every return path, including the early 1007 and 1008 returns, so the
                    // temporary entry is removed each time.
                    this.cache.remove(tempKey);
                }
            }
            // Without a cache the target is a file uri whose path is used directly; the same steps
            // follow with a sibling temporary file.
            File file = new File(Uri.parse(this.target).getPath());
            if (file.exists()) {
                return 1;
            }
            File tempFile = new File(file.getPath() + Strings.getString(""));
            try {
                fileDownloader.setProgress(this.progress);
                fileDownloader.setExtras(this.extras);
                long length = Options.download(url, tempFile, fileDownloader);
                if (length < 1 || (this.expectedLength > 0 && length != this.expectedLength)) {
                    Logger.get().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), Long.valueOf(length), url, this.target);
                    return 1007;
                }
                if (!TextUtils.isEmpty(this.params.get(Strings.getString("")))) {
                    if (!Digests.digest(tempFile, Strings.getString("")).startsWith(this.params.get(Strings.getString("")))) {
                        return 1008;
                    }
                } else if (!TextUtils.isEmpty(this.params.get(Strings.getString("")))
                        && !Digests.digest(tempFile, Strings.getString("")).startsWith(this.params.get(Strings.getString("")))) {
                    return 1008;
                }
                // File.renameTo signals failure by returning false, not by throwing, hence the
                // existence check that follows.
                if (tempFile.renameTo(file)) {
                    return 0;
                }
                return !file.exists() ? 1006 : status;
            } catch (Throwable th) {
                if (file.exists()) {
                    return 1;
                }
                this.lastError = th;
                Logger.get().log(LogLevel.ERROR, Strings.getString(""), String.format(Strings.getString(""), new Object[]{url, this.target}), th);
                if (th instanceof TempFileException) {
                    return 1006;
                }
                return th instanceof IOException ? 1005 : 1000;
            } finally {
                // Deletes the temporary file on every path; after a successful rename nothing is
                // left under that name.
                FileUtils.deleteSafely(tempFile);
            }
        }
    }

    @Override
    protected void writeValues(ContentValues contentValues) throws Exception {
        super.writeValues(contentValues);
        if (hasFlag(4096) && this.serialDetail != null) {
            contentValues.put(ColumnName.SERIAL_DETAIL.toString(), this.serialDetail.toString());
        }
        if (hasFlag(8192)) {
            contentValues.put(ColumnName.SERIAL_UPDATES.toString(), Integer.valueOf(this.serialUpdates));
        }
        if (hasFlag(128)) {
            StatusInfo statusInfo = (StatusInfo) this.drmHolder.getParsed();
            if (statusInfo != null) {
                try {
                    contentValues.put(ColumnName.DRM.toString(), statusInfo.isEmpty() ? "" : statusInfo.toJson().toString());
                } catch (Exception e2) {
                    Logger.get().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), e2);
                }
            }
        }
        if (hasFlag(512)) {
            ChapterPurchaseList discountInfo = (ChapterPurchaseList) this.discountHolder.getParsed();
            if (discountInfo != null) {
                try {
                    contentValues.put(ColumnName.SERIAL_DISCOUNT_INFO.toString(), discountInfo.chapters.length <= 0 ? "" : discountInfo.toString());
                } catch (Exception e3) {
                    Logger.get().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), e3);
                }
            }
        }
    }

    @Override
    protected void readCursor(Cursor cursor) throws Exception {
        super.readCursor(cursor);
        if (this.serialType == BookSerialType.SERIAL) {
            this.serialDetail = new FictionInfo(CursorUtils.getStringOrEmpty(cursor, ColumnName.SERIAL_DETAIL.ordinal()));
        }
    }

    /**
     * True when a raw licence string is held or one has already been parsed; it parses nothing
     * itself.
     */
    public final boolean hasDrmInfo() {
        if (this.drmHolder.hasValue()) {
            return true;
        }
        return this.drmHolder.getParsed() != null;
    }

    @Override
    public final StatusInfo getDrmStatus() {
        ValueHolder holder = this.drmHolder;
        if (holder.hasValue()) {
            try {
                getStore().lock(getId());
                if (holder.isLoaded()) {
                    return (StatusInfo) holder.getParsed();
                }
                try {
                    holder.onRelease(new StatusInfo((String) holder.getValue()));
                    return (StatusInfo) holder.getParsed();
                } catch (Throwable th) {
                    Logger.get().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), th);
                    holder.setValue(null);
                }
            } finally {
                getStore().unlock(getId());
            }
        }
        if (holder.isLoaded()) {
            return (StatusInfo) holder.getParsed();
        }
        return StatusInfo.EMPTY;
    }

    @Override
    public void setDrmStatus(StatusInfo statusInfo) {
        try {
            getStore().lock(getId());
            load();
            if (!getDrmStatus().isEmpty() || !statusInfo.isEmpty()) {
                this.drmHolder.onRelease(statusInfo);
                addFlags(128);
            }
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    protected void onFlagsChanged(BookFlags bookFlags) {
        if (this.serialType == BookSerialType.SERIAL) {
            try {
                getStore().lock(getId());
                load();
                if (!bookFlags.isNameEmpty() && !bookFlags.hasAnyFlag(128)) {
                    if (!bookFlags.hasFlag(3)) {
                        if (bookFlags.hasAnyFlag(112)) {
                            if (this.syncTask != null) {
                                this.syncTask.cancel(true);
                                this.syncTask = null;
                            }
                        } else {
                            if (this.syncTask == null || this.syncTask.isDone()) {
                                this.syncTask = new SyncTask(this, bookFlags);
                            }
                            // Queued even when reused, so pendingTasks can hold the same task more
                            // than once.
                            this.pendingTasks.add(this.syncTask);
                        }
                    }
                } else if (this.syncTask != null) {
                    this.syncTask.cancel(true);
                    this.syncTask = null;
                }
            } finally {
                getStore().unlock(getId());
            }
            getStore().onChange(this, System.currentTimeMillis());
        } else {
            super.onFlagsChanged(bookFlags);
        }
    }

    public final void setBookDetail(AudioDetail audioDetail) {
        this.bookDetail = audioDetail;
    }

    /**
     * Fills the book from store detail under the store lock. The content file is named by the book
     * uuid inside the store's temp directory, the price is 0 for free books, and comic books take
     * vertical or page mode from the detail. updateBookDetail then loads the chapter arrays, the
     * cloud record is blanked, and the book is saved before the lock is released.
     */
    protected final void bindDetail(AudioDetail audioDetail, PurchaseType bookSource) {
        CacheStore store = getStore();
        try {
            store.lock(getId());
            assert audioDetail != null;
            File file = new File(store.getTempDir(), audioDetail.getFiction().getBookUuid());
            setBookUuid(audioDetail.getFiction().getBookUuid());
            setFilePath(Uri.fromFile(file).toString());
            setSource(bookSource);
            setCoverUri(audioDetail.getFiction().getCoverUri());
            setTitle(audioDetail.getFiction().getTitle());
            setAuthorLine(audioDetail.getFiction().getAuthorLine());
            setUpdateTime(System.currentTimeMillis());
            setComicMode(isComicBook(getBookUuid()) ? audioDetail.getFiction().isVerticalComic() ? ComicMode.VERTICAL_COMIC : ComicMode.PAGE_COMIC : ComicMode.NORMAL);
            setPrice(audioDetail.getFiction().isFree() ? 0 : audioDetail.getFiction().getPrice());
            updateBookDetail(audioDetail);
            ChapterPurchase[] discountInfo = audioDetail.getDiscountInfo();
            if (discountInfo.length > 0) {
                setDiscountInfo(new ChapterPurchaseList(discountInfo));
            }
            this.cloudInfo.name = "";
            this.cloudInfo.revision = "";
            this.cloudInfo.md5 = "";
            this.cloudInfo.url = "";
            this.cloudInfo.addFlags(1088);
            addFlags(72);
            save();
        } finally {
            store.unlock(getId());
        }
    }

    @Override
    public final void onAutoPayEvent(AutoPayEvent autoPayEvent) {
        try {
            getStore().lock(getId());
            load();
            if (this.serialDetail == null) {
                return;
            }
            if (getSerialType() == BookSerialType.SERIAL) {
                if (autoPayEvent.isEnabled()) {
                    this.serialDetail.speakerFlag = new Pair<>(AccountManager.getInstance().getAccount(AccountKind.class).getKey(), (Boolean) autoPayEvent.getValue());
                } else {
                    this.serialDetail.speakerFlag = null;
                }
                addFlags(4096);
            }
        } finally {
            getStore().unlock(getId());
        }
    }

    /** Whether chapters of the book were bought. */
    public boolean isPurchased() {
        return !getPurchasedKeys().isEmpty();
    }

    /** Whether the book was had free. */
    public boolean isFreeSample() {
        return getSource() == PurchaseType.FREE;
    }

    /** Puts the book on the shelf (off the main thread); the listener hears how it went on the main thread. */
    public void load(final PageRange.BookLoadListener listener) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A RuntimeException from addBook reaches onLoadFailed with its message, or
                    // the text null when it has none; the listener is called without a null check.
                    PageRange.getInstance().addBook(AbstractBookState.this);
                } catch (final RuntimeException e) {
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadFailed(String.valueOf(e.getMessage()));
                        }
                    });
                    return;
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadSucceeded(AbstractBookState.this);
                    }
                });
            }
        });
    }

    public final void loadDetail(boolean z, final ResultCallback resultCallback, final Runnable runnable) {
        // The full fetch: asks the store client for the detail with both options off, then merges
        // and saves it on a pool thread before resultCallback runs on the main thread. On failure
        // the caller's runnable is posted to the main thread.
        final Runnable fetchDetail = new Runnable() {
            @Override
            public void run() {
                AbstractBookState.this.getStore().getStoreClient().fetchFictionDetail(AbstractBookState.this.getBookUuid(), false, false, new FictionService.BookDetailListener() {
                    @Override
                    public void onFetchBookDetailError(String str) {
                        UiThread.post(runnable);
                        Logger.get().log(LogLevel.ERROR, Strings.getString(""),
                                Strings.getString("") + AbstractBookState.this.getBookUuid() + Strings.getString("") + str);
                    }

                    @Override
                    public void onFetchBookDetailOk(BookDetailResponse response) {
                        final AudioDetail detail = (AudioDetail) response;
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                AbstractBookState.this.updateBookDetail(detail);
                                AbstractBookState.this.save();
                                if (resultCallback != null) {
                                    UiThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            resultCallback.run(detail);
                                            Logger.get().log(LogLevel.INFO, Strings.getString(""),
                                                    Strings.getString("") + AbstractBookState.this.getBookUuid() + Strings.getString(""));
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        };
        // z forces the full fetch. Otherwise a request with both options on comes first, and the
        // full fetch follows only when isBookChanged finds a difference.
        if (z) {
            fetchDetail.run();
            return;
        }
        getStore().getStoreClient().fetchFictionDetail(getBookUuid(), true, true, new FictionService.BookDetailListener() {
            @Override
            public void onFetchBookDetailError(String str) {
                UiThread.post(runnable);
            }

            @Override
            public void onFetchBookDetailOk(BookDetailResponse response) {
                final AudioDetail detail = (AudioDetail) response;
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // For a changed book only the full fetch's result is passed to
                        // resultCallback; this first result is dropped.
                        if (AbstractBookState.this.isBookChanged(detail)) {
                            UiThread.post(fetchDetail);
                            return;
                        }
                        // When both the device check and the free-reading check pass, only the
                        // authorised devices and the owner are copied into the serial record,
                        // which is then saved under flag 4096.
                        FreeCountdownChecker checker = new FreeCountdownChecker();
                        if (checker.isAuthorizedDevice(detail) && checker.isFreeReadable(AbstractBookState.this)) {
                            try {
                                AbstractBookState.this.getStore().lock(AbstractBookState.this.getId());
                                AbstractBookState.this.serialDetail.authDeviceList = detail.getAuthDeviceList();
                                AbstractBookState.this.serialDetail.owner = detail.getOwner();
                                AbstractBookState.this.addFlags(4096);
                            } finally {
                                AbstractBookState.this.getStore().unlock(AbstractBookState.this.getId());
                            }
                            AbstractBookState.this.save();
                        }
                        if (resultCallback != null) {
                            UiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.run(detail);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the parsed discount list after load() and marks flag 512 so writeValues stores it.
     */
    private void setDiscountInfo(ChapterPurchaseList discountInfo) {
        Logger.get().check(discountInfo != null);
        try {
            getStore().lock(getId());
            load();
            this.discountHolder.onRelease(discountInfo);
            addFlags(512);
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    public final ChapterPurchaseList getDiscountInfo() {
        ValueHolder holder = this.discountHolder;
        if (holder.hasValue()) {
            try {
                getStore().lock(getId());
                if (holder.isLoaded()) {
                    return (ChapterPurchaseList) holder.getParsed();
                }
                try {
                    holder.onRelease(ChapterPurchaseList.parse((String) holder.getValue()));
                    return (ChapterPurchaseList) holder.getParsed();
                } catch (Throwable th) {
                    Logger.get().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), th);
                    holder.setValue(null);
                }
            } catch (Exception e2) {
                // Falls back to whatever was parsed before
            } finally {
                getStore().unlock(getId());
            }
        }
        return (ChapterPurchaseList) holder.getParsed();
    }

    protected void setChapterCloudIds(String[] strArr) {
        // Flag 2048 marks the chapter arrays as changed; setChapterPrices and setChapterSha1s set
        // it as well.
        this.cachedChapterIds = strArr;
        addFlags(2048);
    }

    /**
     * Returns id and title pairs, read once from the serial chapters column as a Java-serialized
     * String[]. The empty array is cached before the query, so a missing row, a non-serial book or
     * an unreadable blob all give an empty list without another query. Callers in this class take
     * the store lock first.
     */
    public final String[] getChapterCloudIds() {
        Logger.get().check(this.cacheStore.isValid(getId()));
        if (this.cachedChapterIds != null) {
            return this.cachedChapterIds;
        }
        this.cachedChapterIds = new String[0];
        if (this.serialType == BookSerialType.SERIAL) {
            Cursor rawQuery = getWritableDb().rawQuery(String.format(Strings.getFormat(""), new Object[]{ColumnName.SERIAL_CHAPTERS, Strings.getString(""), Long.valueOf(getId())}), null);
            if (rawQuery != null) {
                try {
                    if (rawQuery.moveToFirst()) {
                        byte[] blob = rawQuery.getBlob(0);
                        this.cachedChapterIds = (String[]) new ObjectInputStream(new ByteArrayInputStream(blob)).readObject();
                    }
                } catch (Throwable unused) {
                    // Unreadable blob leaves the list empty
                }
                rawQuery.close();
            }
        }
        return this.cachedChapterIds;
    }

    protected void setChapterPrices(short[] sArr) {
        this.cachedChapterPrices = sArr;
        addFlags(2048);
    }

    /**
     * Same cached, read-once pattern as getChapterCloudIds, for the price column, with one short
     * per chapter.
     */
    protected short[] getChapterPrices() {
        Logger.get().check(this.cacheStore.isValid(getId()));
        if (this.cachedChapterPrices != null) {
            return this.cachedChapterPrices;
        }
        this.cachedChapterPrices = new short[0];
        if (this.serialType == BookSerialType.SERIAL) {
            Cursor rawQuery = getWritableDb().rawQuery(String.format(Strings.getFormat(""), new Object[]{ColumnName.SERIAL_PRICES, Strings.getString(""), Long.valueOf(getId())}), null);
            if (rawQuery != null) {
                try {
                    if (rawQuery.moveToFirst()) {
                        byte[] blob = rawQuery.getBlob(0);
                        this.cachedChapterPrices = (short[]) new ObjectInputStream(new ByteArrayInputStream(blob)).readObject();
                    }
                } catch (Throwable unused) {
                    // Unreadable blob leaves the list empty
                }
                rawQuery.close();
            }
        }
        return this.cachedChapterPrices;
    }

    /**
     * Same cached, read-once pattern for the sha1 column, with one entry per chapter.
     */
    protected String[] getChapterSha1s() {
        Logger.get().check(this.cacheStore.isValid(getId()));
        if (this.cachedChapterSha1s != null) {
            return this.cachedChapterSha1s;
        }
        this.cachedChapterSha1s = new String[0];
        if (this.serialType == BookSerialType.SERIAL) {
            Cursor rawQuery = getWritableDb().rawQuery(String.format(Strings.getFormat(""), new Object[]{ColumnName.SERIAL_SHA1S, Strings.getString(""), Long.valueOf(getId())}), null);
            if (rawQuery != null) {
                try {
                    if (rawQuery.moveToFirst()) {
                        byte[] blob = rawQuery.getBlob(0);
                        this.cachedChapterSha1s = (String[]) new ObjectInputStream(new ByteArrayInputStream(blob)).readObject();
                    }
                } catch (Throwable unused) {
                    // Unreadable blob leaves the list empty
                }
                rawQuery.close();
            }
        }
        return this.cachedChapterSha1s;
    }

    /**
     * With no discount list both stored values count as 0, so a detail that reports no discount
     * and a zero create time reads as unchanged.
     */
    private boolean isDiscountChanged(AudioDetail audioDetail) {
        ChapterPurchaseList discountInfo = getDiscountInfo();
        long maxStartTime = discountInfo != null ? discountInfo.getMaxStartTime() : 0;
        return (discountInfo != null ? discountInfo.getMaxDiscount() : 0) != audioDetail.getDiscountNumber() || maxStartTime != audioDetail.getLastCreateTime();
    }

    /**
     * True when any stored value differs from the fresh detail: update time, cent price, special
     * price, the hasAds value against the detail's ads flag, the VIP fields, the user's current
     * VIP state, the discounts, or the chapter count. The count is compared only when the detail
     * carries a table of contents, because && binds tighter than the || chain.
     */
    public final boolean isBookChanged(AudioDetail audioDetail) {
        return getUpdateDate() != audioDetail.getFiction().getUpdateDate().getTime() || getCent() != audioDetail.getFiction().getCent()
                || Float.compare(getSpecialPrice(), audioDetail.getFiction().getSpecialPrice()) != 0
                || isSerialAutoBuy() != audioDetail.getFiction().getHasAds() || isVipFree() != audioDetail.getFiction().isVipFree()
                || getSerialInfo().vipDiscount != audioDetail.getFiction().isVipDiscount()
                || getSerialInfo().vipEnabled != PrivilegeManager.getInstance().isVip()
                || isDiscountChanged(audioDetail) || audioDetail.hasToc() && getChapterCount() != audioDetail.getToc().length;
    }

    /**
     * For serial books, tries three sources in turn: the cached ids, a detail JSON file saved
     * locally under this book's uuid, and finally a full loadDetail that this thread waits for.
     * The wait ends on a semaphore released by loadDetail's callbacks, which run on the main
     * thread, so this must be called off the main thread. Non-serial books get whatever ids are
     * cached.
     */
    protected String[] getChapterIdsOrFetch() {
        if (getSerialType() == BookSerialType.SERIAL) {
            String[] chapterCloudIds;
            try {
                getStore().lock(getId());
                chapterCloudIds = getChapterCloudIds();
            } finally {
                getStore().unlock(getId());
            }
            if (chapterCloudIds.length > 0) {
                return chapterCloudIds;
            }
            // The local copy is parsed and merged like a store response, and its ids are returned
            // even when there are none.
            if (hasLocalCache()) {
                try {
                    File file = new File(ReaderEnv.get().getExternalFilesDirectory(), Strings.getString(""));
                    File file2 = new File(file, getBookUuid());
                    FictionDetail bookDetailData = PageHit.parseFictionDetail(new JSONObject(ReaderUtils.readFileToString(new File(file2, Strings.getString("")))).getJSONObject(Strings.getString("")));
                    updateBookDetail(new AudioDetail(bookDetailData));
                    try {
                        getStore().lock(getId());
                        return getChapterCloudIds();
                    } finally {
                        getStore().unlock(getId());
                    }
                } catch (Throwable unused) {
                    // Missing or unreadable local detail, fetch it instead
                }
            }
            // Released by both callbacks, success and error, so the wait ends once loadDetail
            // reports either way.
            final Semaphore semaphore = new Semaphore(0);
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    AbstractBookState.this.loadDetail(true, new ResultCallback() {
                        public void onDetail(AudioDetail audioDetail) {
                            semaphore.release();
                        }

                        @Override
                        public void run(Object obj) {
                            onDetail((AudioDetail) obj);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            semaphore.release();
                        }
                    });
                }
            });
            semaphore.acquireUninterruptibly();
        }
        try {
            getStore().lock(getId());
            return getChapterCloudIds();
        } finally {
            getStore().unlock(getId());
        }
    }

    /**
     * Reads the update time from the serial record; with no record, a new FictionInfo's default is
     * returned.
     */
    protected final long getUpdateDate() {
        try {
            getStore().lock(getId());
            load();
            return getSerialInfo().updateTime;
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    public int getPageCount() {
        return getChapterCount();
    }

    public final int getChapterCount() {
        try {
            getStore().lock(getId());
            // Ids are stored as id and title pairs, so 6 entries mean 3 chapters.
            return getChapterCloudIds().length / 2;
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    public boolean hasNewChapters() {
        return getUpdateCount() > 0;
    }

    public final int getUpdateCount() {
        return this.serialUpdates;
    }

    /**
     * Clears the new-chapter count and marks flag 8192 so writeValues stores the zero.
     */
    public final void resetUpdateCount() {
        try {
            getStore().lock(getId());
            load();
            this.serialUpdates = 0;
            addFlags(8192);
        } finally {
            getStore().unlock(getId());
        }
    }

    /**
     * Returns the stored record itself, not a copy; when none exists, a new FictionInfo is made on
     * each call and is not kept.
     */
    public final FictionInfo getSerialInfo() {
        try {
            getStore().lock(getId());
            load();
            if (this.serialDetail == null) {
                return new FictionInfo();
            }
            return this.serialDetail;
        } finally {
            getStore().unlock(getId());
        }
    }

    /** Whether the store's record of the book has been loaded (the ads and the free countdown ask). */
    public final boolean hasInfo() {
        try {
            getStore().lock(getId());
            load();
            return this.serialDetail != null;
        } finally {
            getStore().unlock(getId());
        }
    }

    /** {@link #getSerialInfo()} under the name that the ads give it. */
    public final FictionInfo getFictionInfo() {
        return getSerialInfo();
    }

    /** Whether the store's record says the book carries ads. */
    @Override
    public boolean isAdEnabled() {
        return getSerialInfo().hasAds;
    }

    public final boolean isSerial() {
        return this.serialType == BookSerialType.SERIAL;
    }

    /** Whether the book costs money: a price of its own or in cents. */
    public final boolean isPaid() {
        return getPrice() > 0 || getCent() > 0;
    }

    public final float getSpecialPrice() {
        return getSerialInfo().specialPrice;
    }

    public final AudioDetail getBookDetail() {
        return this.bookDetail;
    }

    public final String getOwnerName() {
        return getSerialInfo().ownerName;
    }

    public final int getAuthDeviceCount() {
        return getSerialInfo().authDeviceCount;
    }

    /**
     * Merges a store detail into the book under the store lock; a null detail clears the chapter
     * arrays, the cent price and the serial record. Otherwise the table of contents is flattened
     * into parallel arrays, and each is compared with the stored one and replaced only when its
     * length or an entry differs. The serial record is then rebuilt from the detail, keeping the
     * auto-pay choice and adding new chapters to the update count.
     */
    public final void updateBookDetail(AudioDetail audioDetail) {
        try {
            getStore().lock(getId());
            load();
            if (audioDetail == null) {
                setChapterCloudIds(new String[0]);
                setChapterSha1s(new String[0]);
                setChapterPrices(new short[0]);
                this.cent = 0;
                this.serialDetail = new FictionInfo();
                // 4112 is 4096 plus 16, the bits used below when the serial record and the cent
                // price change.
                addFlags(4112);
                return;
            }
            ChapterInfo[] toc = audioDetail.getToc();
            Fiction fiction = audioDetail.getFiction();
            // A book that is off sale and missing from the registry keeps only the chapters that
            // are free or that isChapterFree accepts, and the filtered list is written back into
            // the detail too.
            if (!fiction.isOnSale() && BookRegistry.getInstance().findBook(fiction.getBookUuid()) == null) {
                LinkedList linkedList = new LinkedList<>();
                for (ChapterInfo chapter : toc) {
                    if (chapter.isFree()) {
                        linkedList.add(chapter);
                    } else if (isChapterFree(chapter.getCloudId())) {
                        linkedList.add(chapter);
                    }
                }
                toc = (ChapterInfo[]) linkedList.toArray(new ChapterInfo[0]);
                audioDetail.setToc(toc);
            }
            // Two slots per chapter, the cloud id then the title, the layout that getChapterCount
            // and indexOfChapter expect.
            String[] chapterIds = new String[toc.length * 2];
            String[] sha1s = new String[toc.length];
            String[] outerIds = new String[toc.length];
            short[] prices = new short[toc.length];
            long[] updateTimes = new long[toc.length];
            long[] durations = new long[toc.length];
            for (int index = 0; index < toc.length; index++) {
                int idIndex = index * 2;
                chapterIds[idIndex] = toc[index].getCloudId();
                chapterIds[idIndex + 1] = toc[index].getTitle();
                sha1s[index] = toc[index].getSha1();
                prices[index] = (short) toc[index].getPrice();
                // Update times, durations and outer ids are filled only for ABK books; for other
                // books those arrays keep zeros and nulls.
                if (getBookType().equals(BookType.ABK)) {
                    updateTimes[index] = toc[index].getChapterUpdateTime();
                    durations[index] = toc[index].getChapterDuration();
                    outerIds[index] = toc[index].getOuterId();
                }
            }
            String[] oldChapterIds = getChapterCloudIds();
            int newChapters;
            // New-chapter counting: a first load counts none, an equal length counts none even
            // when ids differ, and a different length on a non-temporary book adds the difference
            // in chapters. For example, 20 stored entries (10 chapters) and 26 new ones (13) add
            // 3, while a shorter list adds 0 through Math.max.
            if (oldChapterIds.length == 0) {
                setChapterCloudIds(chapterIds);
                newChapters = 0;
            } else if (oldChapterIds.length == chapterIds.length) {
                for (int index = 0; index < oldChapterIds.length; index++) {
                    if (!TextUtils.equals(oldChapterIds[index], chapterIds[index])) {
                        setChapterCloudIds(chapterIds);
                        break;
                    }
                }
                newChapters = 0;
            } else {
                if (!isTemp() && oldChapterIds.length > 0) {
                    newChapters = Math.max(0, (chapterIds.length - oldChapterIds.length) / 2);
                } else {
                    newChapters = 0;
                }
                setChapterCloudIds(chapterIds);
            }
            ChapterPurchase[] discountInfo = audioDetail.getDiscountInfo();
            // An empty discount list in the detail leaves the stored discounts in place instead of
            // clearing them.
            if (discountInfo.length != 0) {
                ChapterPurchaseList purchaseList = new ChapterPurchaseList(discountInfo);
                this.discountHolder.onRelease(purchaseList);
                addFlags(512);
            }
            String[] oldSha1s = getChapterSha1s();
            if (oldSha1s.length == 0) {
                setChapterSha1s(sha1s);
            } else if (oldSha1s.length == sha1s.length) {
                for (int index = 0; index < oldSha1s.length; index++) {
                    if (!TextUtils.equals(oldSha1s[index], sha1s[index])) {
                        setChapterSha1s(sha1s);
                        break;
                    }
                }
            } else {
                setChapterSha1s(sha1s);
            }
            long[] oldUpdateTimes = getChapterTimes();
            if (oldUpdateTimes.length == 0) {
                setChapterTimes(updateTimes);
            } else if (oldUpdateTimes.length == updateTimes.length) {
                for (int index = 0; index < oldUpdateTimes.length; index++) {
                    if (oldUpdateTimes[index] != updateTimes[index]) {
                        setChapterTimes(updateTimes);
                        break;
                    }
                }
            } else {
                setChapterTimes(updateTimes);
            }
            long[] oldDurations = getChapterDurations();
            if (oldDurations.length == 0) {
                setChapterDurations(durations);
            } else if (oldDurations.length == durations.length) {
                for (int index = 0; index < oldDurations.length; index++) {
                    if (oldDurations[index] != durations[index]) {
                        setChapterDurations(durations);
                        break;
                    }
                }
            } else {
                setChapterDurations(durations);
            }
            String[] oldOuterIds = getChapterOuterIds();
            if (oldOuterIds.length == 0) {
                setChapterOuterIds(outerIds);
            } else if (oldOuterIds.length == outerIds.length) {
                for (int index = 0; index < oldOuterIds.length; index++) {
                    if (!TextUtils.equals(oldOuterIds[index], outerIds[index])) {
                        setChapterOuterIds(outerIds);
                        break;
                    }
                }
            } else {
                setChapterOuterIds(outerIds);
            }
            short[] oldPrices = getChapterPrices();
            if (oldPrices.length == 0) {
                setChapterPrices(prices);
            } else if (oldPrices.length == prices.length) {
                for (int index = 0; index < oldPrices.length; index++) {
                    if (oldPrices[index] != prices[index]) {
                        setChapterPrices(prices);
                        break;
                    }
                }
            } else {
                setChapterPrices(prices);
            }
            // Flag 16 is set only when the cent price actually changes.
            int cent = audioDetail.getFiction().getCent();
            if (this.cent != cent) {
                this.cent = cent;
                addFlags(16);
            }
            // The auto-pay choice exists only on this record, so it is copied to the rebuilt
            // record; otherwise it would be lost.
            FictionInfo oldDetail = this.serialDetail;
            this.serialDetail = new FictionInfo(audioDetail);
            if (oldDetail != null) {
                this.serialUpdates += newChapters;
                this.serialDetail.speakerFlag = oldDetail.speakerFlag;
            } else {
                this.serialUpdates = newChapters;
            }
            // 12288 is 4096 plus 8192, so both the serial record and the update count are stored
            // on the next save.
            addFlags(12288);
        } finally {
            getStore().unlock(getId());
        }
    }

    /**
     * In this class the getters return empty arrays and the setters discard their input, so
     * updateBookDetail always calls the time, duration and outer-id setters and leaves it to them
     * what to keep.
     */
    protected long[] getChapterTimes() {
        return new long[0];
    }

    protected void setChapterTimes(long[] jArr) {
    }

    protected long[] getChapterDurations() {
        return new long[0];
    }

    protected void setChapterDurations(long[] jArr) {
    }

    protected String[] getChapterOuterIds() {
        return new String[0];
    }

    protected void setChapterOuterIds(String[] strArr) {
    }

    /**
     * Replaces the cached sha1 array, one entry per chapter, and marks flag 2048.
     */
    protected void setChapterSha1s(String[] strArr) {
        this.cachedChapterSha1s = strArr;
        addFlags(2048);
    }

    /**
     * Counts discounted chapters among getChapterList(), which is empty in this class, so the
     * count depends on what a subclass supplies.
     */
    public int getDiscountNumber() {
        ChapterPurchaseList discountInfo = getDiscountInfo();
        if (discountInfo == null) {
            return 0;
        }
        return discountInfo.countAvailable(getChapterList());
    }

    /**
     * Finds the chapter's position by id, and returns an empty string when the id is unknown or
     * the sha1 array is shorter than that position.
     */
    public final String getChapterSha1(String str) {
        try {
            getStore().lock(getId());
            int indexOfChapter = indexOfChapter(str);
            String[] chapterSha1s = getChapterSha1s();
            if (indexOfChapter < 0 || indexOfChapter >= chapterSha1s.length) {
                return "";
            }
            return chapterSha1s[indexOfChapter];
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    public boolean isSerialAutoBuy() {
        try {
            getStore().lock(getId());
            load();
            if (getSerialType() == BookSerialType.SERIAL) {
                return this.serialDetail.hasAds;
            }
            return false;
        } finally {
            getStore().unlock(getId());
        }
    }

    public void setChapterFree(String str, boolean z) {
    }

    /**
     * An index that is negative or past the end gives a price of 0.
     */
    public final short getChapterPrice(long j2) {
        try {
            getStore().lock(getId());
            short[] chapterPrices = getChapterPrices();
            if (j2 < 0 || j2 >= chapterPrices.length) {
                return 0;
            }
            return chapterPrices[(int) j2];
        } finally {
            getStore().unlock(getId());
        }
    }

    public static final boolean isDebugMode() {
        return DownloadJob.debugMode;
    }

    protected abstract void onLoadBook() throws IOException;

    @Override
    public boolean isVipFree() {
        try {
            getStore().lock(getId());
            load();
            if (getSerialType() == BookSerialType.SERIAL) {
                return getSerialInfo().vipFree;
            }
            if (getSerialType() != BookSerialType.NORMAL) {
                return false;
            }
            return getBookRecord().vipFree;
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    public boolean isOnSale() {
        try {
            getStore().lock(getId());
            load();
            return this.serialDetail.onSale;
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    public boolean isAutoPayEnabled(boolean z) {
        try {
            getStore().lock(getId());
            load();
            if (ReaderEnv.get().systemNoLessThanQ()) {
                return false;
            }
            if (this.serialDetail == null || this.serialDetail.speakerFlag == null) {
                return false;
            }
            if (this.serialDetail.vipFree && PrivilegeManager.getInstance().isVip()) {
                return false;
            }
            if (z) {
                return TextUtils.equals(this.serialDetail.speakerFlag.first, AccountManager.getInstance().getAccount(AccountKind.class).getKey())
                        && this.serialDetail.speakerFlag.second.booleanValue();
            }
            return TextUtils.equals(this.serialDetail.speakerFlag.first, AccountManager.getInstance().getAccount(AccountKind.class).getKey())
                    && !this.serialDetail.speakerFlag.second.booleanValue();
        } finally {
            getStore().unlock(getId());
        }
    }

    /**
     * Serial books keep the setting in the serial record and mark flag 4096; other books write it
     * into the book record, with no flag set here.
     */
    public final void setAutoBuy(boolean z) {
        try {
            getStore().lock(getId());
            load();
            if (getSerialType() == BookSerialType.SERIAL) {
                this.serialDetail.hasAds = z;
                addFlags(4096);
            } else {
                getBookRecord().autoBuy = z;
            }
        } finally {
            getStore().unlock(getId());
        }
    }

    @Override
    public long getDiscountEndTime() {
        ChapterPurchaseList discountInfo = getDiscountInfo();
        if (discountInfo == null) {
            return 0;
        }
        return discountInfo.getMinEndTime(getChapterList());
    }

    @Override
    public int getMaxDiscount() {
        ChapterPurchaseList discountInfo = getDiscountInfo();
        if (discountInfo == null) {
            return 0;
        }
        return discountInfo.getMaxDiscount();
    }

    /**
     * Requires a non-empty licence. Without an expiry it stays valid; with one, it fails once the
     * current time passes the licence timestamp, and also while the current time is more than
     * 300,000 ms before the sync time. For example, with a sync time of 1,000,000 ms, a current
     * time of 600,000 gives false and 750,000 gives true, and a sync time of 0 skips this check.
     */
    public final boolean hasValidDiscount() {
        if (!hasDrmInfo()) {
            return false;
        }
        if (getDrmStatus().isEmpty()) {
            return false;
        }
        if (!hasExpiry()) {
            return true;
        }
        long discountExpireTime = getDiscountExpireTime();
        if (System.currentTimeMillis() > discountExpireTime) {
            return false;
        }
        if (getSyncTime() == 0 || System.currentTimeMillis() >= getSyncTime() - 300000) {
            return true;
        }
        return false;
    }

    /** Whether the book's limited-time offer is running (its cover shows it). */
    public final boolean isTiming() {
        return hasValidDiscount();
    }

    /** The book's licence, whose time limits it. */
    public final StatusInfo getLimit() {
        return getDrmStatus();
    }

    public final long getDiscountExpireTime() {
        // Long.MAX_VALUE stands for no expiry, so comparing it with the current time never reports
        // it as passed.
        return hasExpiry() ? getDrmStatus().timestamp : Long.MAX_VALUE;
    }

    /**
     * The finder fetches chapter info for the whole list on its first lookup.
     */
    public BookFinder createFinder(List<String> list) {
        return new ChapterInfoProvider(this, list);
    }

    /**
     * Blocks the calling thread until fetchChapterInfo delivers its map, which is stored in the
     * returned holder. If the wait is interrupted, the stack trace is printed and the holder is
     * returned before the callback has stored anything.
     */
    protected final AutoPayEvent fetchChapterInfoSync(List list, boolean z) {
        final AutoPayEvent holder = new AutoPayEvent<>();
        try {
            final Semaphore semaphore = new Semaphore(0);
            fetchChapterInfo(list, true, new ResultCallback() {
                public void onResult(Map<String, PageRequest> map) {
                    holder.setValue(map);
                    semaphore.release();
                }

                @Override
                public void run(Object obj) {
                    onResult((Map) obj);
                }
            });
            semaphore.acquire();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        return holder;
    }

    /**
     * Resolves chapter ids to PageRequests. The cached detail is used only when every id has a url
     * there; a single miss clears the partial map and sends the whole list to the store API. z
     * chooses one batch query for all ids instead of one request per id. Failed ids carry a mapped
     * status code and the server's reason as title, and onComplete fills any id left unanswered
     * with status 1000.
     */
    protected final void fetchChapterInfo(final List list, final boolean z, final ResultCallback resultCallback) {
        final String bookUuid = getBookUuid();
        final Map results = new HashMap<>();
        AudioDetail detail = getBookDetail();
        if (detail != null) {
            for (String chapterId : (List<String>) list) {
                ChapterInfo chapter = detail.findChapter(chapterId);
                if (chapter == null || TextUtils.isEmpty(chapter.getUrl())) {
                    results.clear();
                    break;
                }
                PageRequest pageRequest = new PageRequest();
                pageRequest.url = chapter.getUrl();
                pageRequest.token = chapter.getSha1();
                results.put(chapterId, pageRequest);
            }
            if (!results.isEmpty()) {
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCallback != null) {
                            resultCallback.run(results);
                        }
                    }
                });
                return;
            }
        }
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                final Account2 account = AccountManager.getInstance().getAccount(AccountKind.class);
                new AccountTask(account.getKey(), BookEndpoints.BASE_PATH) {
                    @Override
                    public void runTask() throws Exception {
                        StoreApiClient client = new StoreApiClient(this, account);
                        if (z) {
                            app.http.ValueHolder result = client.queryBooks(bookUuid, (String[]) list.toArray(new String[0]));
                            for (String chapterId : (List<String>) list) {
                                // Server errors are mapped as follows: 1002 becomes 1001, 90001
                                // becomes 1002, and any other code is shifted by 2000, so 1003
                                // becomes 3003. A failed batch query gives every id the same code.
                                if (result.statusCode != 0) {
                                    PageRequest pageRequest = new PageRequest();
                                    int statusCode = result.statusCode;
                                    if (statusCode != 1002) {
                                        if (statusCode != 90001) {
                                            pageRequest.headers.statusCode = result.statusCode + 2000;
                                        } else {
                                            pageRequest.headers.statusCode = 1002;
                                        }
                                    } else {
                                        pageRequest.headers.statusCode = 1001;
                                    }
                                    pageRequest.title = TextUtils.isEmpty(result.reason) ? "" : result.reason;
                                    results.put(chapterId, pageRequest);
                                    continue;
                                }
                                results.put(chapterId, ((Map) result.value).get(chapterId));
                            }
                        } else {
                            for (String chapterId : (List<String>) list) {
                                app.http.ValueHolder result = client.getBookDetailByType(bookUuid, chapterId);
                                if (result.statusCode != 0) {
                                    PageRequest pageRequest = new PageRequest();
                                    int statusCode = result.statusCode;
                                    if (statusCode != 1002) {
                                        if (statusCode != 90001) {
                                            pageRequest.headers.statusCode = result.statusCode + 2000;
                                        } else {
                                            pageRequest.headers.statusCode = 1002;
                                        }
                                    } else {
                                        pageRequest.headers.statusCode = 1001;
                                    }
                                    pageRequest.title = TextUtils.isEmpty(result.reason) ? "" : result.reason;
                                    results.put(chapterId, pageRequest);
                                    continue;
                                }
                                results.put(chapterId, result.value);
                            }
                        }
                    }

                    @Override
                    public void onError(String exc) {
                        for (String chapterId : (List<String>) list) {
                            PageRequest pageRequest = new PageRequest();
                            pageRequest.headers.statusCode = 1005;
                            pageRequest.title = TextUtils.isEmpty(exc) ? "" : exc;
                            results.put(chapterId, pageRequest);
                        }
                        Logger.get().log(LogLevel.ERROR, Strings.getString(""),
                                String.format(Strings.getString(""), bookUuid, AbstractBookState.this.getTitle()), exc);
                    }

                    @Override
                    public void onComplete() {
                        Logger.get().check(results.size() == list.size());
                        if (results.size() != list.size()) {
                            for (String chapterId : (List<String>) list) {
                                if (results.containsKey(chapterId)) {
                                    continue;
                                }
                                PageRequest pageRequest = new PageRequest();
                                pageRequest.headers.statusCode = 1000;
                                pageRequest.title = "";
                                results.put(chapterId, pageRequest);
                            }
                        }
                        if (resultCallback != null) {
                            resultCallback.run(results);
                        }
                    }

                    public void onCancelled() {
                        if (resultCallback != null) {
                            resultCallback.run(results);
                        }
                    }

                    @Override
                    public boolean needsRetry() {
                        for (Object value : results.values()) {
                            int code = ((PageRequest) value).headers.statusCode - 2000;
                            if (code == 1001 || code == 1002 || code == 1003) {
                                return true;
                            }
                        }
                        return false;
                    }
                }.open();
            }
        });
    }

    /**
     * Empty in this class, so isPurchased is false unless a subclass supplies keys.
     */
    public List<String> getPurchasedKeys() {
        return new LinkedList<>();
    }

    public List<String> getChapterList() {
        return new LinkedList<>();
    }

    public abstract List<String> getChapterList(String str);

    public abstract String getBookUuidKey(String str);

    /**
     * Serial books update the serial record and mark flag 4096; other books write the count into
     * the book record.
     */
    public final void setChapterCount(int i2) {
        try {
            getStore().lock(getId());
            load();
            if (getSerialType() == BookSerialType.SERIAL) {
                this.serialDetail.chapterCount = i2;
                addFlags(4096);
            } else {
                getBookRecord().chapterCount = i2;
            }
        } finally {
            getStore().unlock(getId());
        }
    }

    public abstract boolean isChapterFree(String str);

    public abstract boolean isChapterDownloaded(String str);

    /**
     * Returns the chapter's position (not its slot in the id array), or -1 when the id is absent
     * or there are no chapters.
     */
    public final int indexOfChapter(String str) {
        String[] chapterCloudIds;
        int length;
        try {
            getStore().lock(getId());
            chapterCloudIds = getChapterCloudIds();
            length = chapterCloudIds.length / 2;
        } finally {
            getStore().unlock(getId());
        }
        if (length < 1) {
            return -1;
        }
        // Guess the position from the numeric ids, then search outwards from it
        int guess = 0;
        try {
            // Assumes ids usually run consecutively from the first one: looking for "105" when the
            // first id is "100" guesses 5 and checks slot 10. The guess is clamped to 0 through
            // length, and a non-numeric id leaves it at 0.
            guess = Math.max(0, Math.min(Integer.parseInt(str) - Integer.parseInt(chapterCloudIds[0]), length));
        } catch (Throwable unused) {
        }
        if (guess >= 0 && guess < length && TextUtils.equals(chapterCloudIds[guess * 2], str)) {
            return guess;
        }
        // Checking after and then before the guess at growing distances reaches every index; max
        // is the distance to the far end, so with length 10 and guess 3 the search goes up to
        // distance 6.
        int max = Math.max(guess, (length - 1) - guess);
        for (int offset = 1; offset <= max; offset++) {
            int after = guess + offset;
            if (after >= 0 && after < length && TextUtils.equals(chapterCloudIds[after * 2], str)) {
                return after;
            }
            int before = guess - offset;
            if (before >= 0 && before < length && TextUtils.equals(chapterCloudIds[before * 2], str)) {
                return before;
            }
        }
        return -1;
    }

    /** The shelf's copy of the book with the store id, or null. */
    public static BookItem getBookState(String bookUuid) {
        return PageRange.getInstance().findBook(bookUuid);
    }
}
