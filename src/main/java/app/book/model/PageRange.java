/*
 * Keeps one shelf-wide PageRange, a PageHit subclass, in a SingletonHolder, and init must run
 * before getInstance. Once the app is pre-ready it starts a timer that resets the shelf and
 * reloads page 0, and the same reload happens when the app goes underground. download and
 * fetchBook both log an event and turn a pending shelf item into a saved book record under the
 * lock; download calls prepareDownload first. The listener helpers wrap callbacks to run on the
 * main thread, and startSync keeps at most one cancellable cloud sync of its own.
 */
package app.book.model;

import android.content.Context;
import android.net.Uri;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.File;

import app.api.book.BookCertification;
import app.api.book.BookOptions;
import app.api.book.BookPurchase;
import app.core.util.Digests;
import app.reader.common.event.AutoPayEvent;
import app.reader.common.util.SingletonHolder;
import app.reader.core.lifecycle.AppState;
import reader.earlyaccess.EarlyAccessManager;
import app.cloud.books.BookOrderService;
import app.cloud.books.BookResponse;
import app.login.core.AccountManager;
import app.privacy.PrivacyManager2;
import app.privacy.ReaderUtils;
import app.client.reader.stats.Analytics;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.sdk.core.util.state.PointLong;
import app.reader.util.timer.RepeatingTimer;
import app.reader.util.timer.RepeatingTimerListener;
import app.main.reader.domain.bookshelf.BookListeners;
import app.reader.common.util.UiThread;

public class PageRange extends PageHit {
    /** Hears whether a book was put on the shelf (on the main thread). */
    public interface BookLoadListener {
        void onLoadSucceeded(BookItem book);

        void onLoadFailed(String message);
    }

    private static final SingletonHolder instanceHolder;

    /**
     * Token of the sync started by startSync; null until startSync runs and again after stopSync.
     */
    private CancelToken userSync = null;

    public static PageRange getInstance() {
        return (PageRange) instanceHolder.get();
    }

    public static void init(Context context, ReaderEnv readerEnv, AppConfig appConfig, AccountManager accountManager, Selection selection, BookOptions bookOptions, BookOrderService bookOrderService, DownloadTaskManager taskManager, EarlyAccessManager earlyAccessManager, PrivacyManager2 privacyManager) {
        instanceHolder.set(new PageRange(context, readerEnv, appConfig, accountManager, selection, bookOptions, bookOrderService, taskManager, earlyAccessManager, privacyManager));
    }

    protected PageRange(Context context, ReaderEnv readerEnv, AppConfig appConfig, AccountManager accountManager, Selection selection, BookOptions bookOptions, BookOrderService bookOrderService, DownloadTaskManager taskManager, EarlyAccessManager earlyAccessManager, PrivacyManager2 privacyManager2) {
        super(context, readerEnv, appConfig, accountManager, selection, bookOptions, bookOrderService, taskManager, earlyAccessManager, privacyManager2);
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                // Periodic refresh, rescheduled every 10 minutes.
                new RepeatingTimer(new RepeatingTimerListener() {
                    @Override
                    public void onTick(RepeatingTimer timer) {
                        PageRange.this.reset();
                        PageRange.this.loadPage(0);
                        timer.schedule(600000L);
                    }
                }, 31).schedule(600000);
                // Registers for later config changes, then applies the current config at once only
                // when it is ready and PointLong is enabled.
                AppConfig.getInstance().addListener(PageRange.this);
                if (AppConfig.getInstance().isReady()
                        && PointLong.getInstance().isEnabled()) {
                    PageRange.this.applyConfig(AppConfig.getInstance());
                }
            }
        });
    }

    /**
     * Returns null when no pending item exists for the purchase's book uuid or when saving fails;
     * otherwise fills the item from the purchase and response, stores it in a transaction, applies
     * the download update and notifies listeners.
     */
    private BookItem buildBookRecord(BookPurchase bookPurchase, BookResponse bookResponse, AutoPayEvent autoPayEvent) {
        try {
            lock.acquire();
            BookItem findPendingItem = findPendingItem(bookPurchase.getBook().getBookUuid());
            if (findPendingItem == null) {
                return findPendingItem;
            }
            // Any file or directory already at the target path, built from the uuid, decoded
            // pieces and the response revision, is deleted before its URI is recorded.
            File file = new File(env.getCloudBookDirectory(), bookPurchase.getBook().getBookUuid() + Strings.decode("") + bookResponse.getBookRevision() + Strings.decode(""));
            ReaderUtils.deleteRecursively(file);
            findPendingItem.setFileUri(Uri.fromFile(file).toString());
            findPendingItem.setSize(bookPurchase.getEpubSize());
            findPendingItem.setRevision(bookResponse.getBookRevision());
            // Free books are stored with price 0 regardless of their listed new price.
            findPendingItem.setPrice(bookPurchase.getBook().isFree() ? 0 : bookPurchase.getBook().getNewPrice());
            findPendingItem.setTitle(bookPurchase.getBook().getNameLine());
            findPendingItem.setBookInfo(toBookInfo(bookPurchase));
            saveItem(findPendingItem);
            BookCertification bookCertification = bookResponse.getBookCertification();
            // DRM status is set only when a certification exists with a non-empty public key and
            // signature; it stores the device id version, the key version and both values as hex
            // joined by a decoded separator, and sets protection to NONE.
            if (!(bookCertification == null || bookCertification.publicKey.length <= 0 || bookCertification.signature.length <= 0)) {
                findPendingItem.setDrmStatus(new StatusInfo(env.getDeviceIdVersion(), bookCertification.keyVersion, Digests.toHex(bookCertification.publicKey) + Strings.decodeSeparator("") + Digests.toHex(bookCertification.signature), 0L));
                findPendingItem.setProtectionLevel(ProtectionLevel.NONE);
            }
            // setSuccessful runs only after doSave returns, so a failed save leaves the
            // transaction unmarked when end runs and the method returns null; the outer finally
            // still releases the lock.
            transaction.begin();
            try {
                findPendingItem.doSave();
                transaction.setSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                transaction.end();
            }
            // The update runs only after the record is saved, with the response's URI, revision
            // and md5.
            findPendingItem.update(findPendingItem.getId(), bookResponse.getBookUri(), bookResponse.getBookRevision(), bookResponse.getBookMd5(), true, autoPayEvent);
            notifyUpdated();
            return findPendingItem;
        } finally {
            lock.release();
        }
    }

    /**
     * prepareDownload runs before the record is built; fetchBook takes the same path without it.
     */
    public BookItem download(BookPurchase bookPurchase, BookResponse bookResponse, AutoPayEvent autoPayEvent) {
        try {
            lock.acquire();
            assert bookPurchase != null;
            assert bookResponse != null;
            Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
            prepareDownload(bookPurchase, bookResponse);
            return buildBookRecord(bookPurchase, bookResponse, autoPayEvent);
        } finally {
            lock.release();
        }
    }

    public BookItem fetchBook(BookPurchase bookPurchase, BookResponse bookResponse, AutoPayEvent autoPayEvent) {
        try {
            lock.acquire();
            assert bookPurchase != null;
            assert bookResponse != null;
            Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
            return buildBookRecord(bookPurchase, bookResponse, autoPayEvent);
        } finally {
            lock.release();
        }
    }

    static {
        instanceHolder = new SingletonHolder();
    }

    @Override
    public void onRunningStateChanged(AppState appState, AppState.RunningState runningState, AppState.RunningState runningState2) {
        // Same reset and page 0 reload as the timer tick, but only when the last argument is
        // UNDERGROUND.
        if (runningState2 == AppState.RunningState.UNDERGROUND) {
            reset();
            loadPage(0);
        }
    }

    /** How the shelf shows its books (ReaderEnv's setting). */
    public ReaderEnv.BookShelfType getBookShelfType() {
        return ReaderEnv.get().getBookShelfType();
    }

    public void setBookShelfType(ReaderEnv.BookShelfType type) {
        ReaderEnv.get().setBookShelfType(type);
    }

    /** The shelf's books whose file is all here (downloaded or imported), as the shelf's header counts them. */
    public BookItem[] getCompletedBooks() {
        java.util.List<BookItem> done = new java.util.ArrayList<>();
        for (BookItem book : getBooks()) {
            // A book counts only when it has a file object and that file exists on disk; an empty
            // shelf gives an empty array.
            if (book.getBookFile() != null && book.getBookFile().exists()) {
                done.add(book);
            }
        }
        return done.toArray(new BookItem[0]);
    }

    /** Starts a sync of the shelf with the cloud (from its start with reset); stopSync cancels it. */
    public void startSync(boolean reset, boolean force) {
        // Cancels any earlier sync first, so an earlier sync is cancelled rather than left running
        // untracked.
        stopSync();
        userSync = syncWithCloud(reset, force, 0);
    }

    public void stopSync() {
        // Does nothing when no sync is held, so repeated calls are harmless.
        if (userSync != null) {
            userSync.cancel();
            userSync = null;
        }
    }

    /** Whether the shelf is reading its books from the cloud now. */
    public app.reader.core.domain.bookshelf.DownloadState.LoadState getLoadState() {
        return isSyncing() ? app.reader.core.domain.bookshelf.DownloadState.LoadState.LOADING
                : app.reader.core.domain.bookshelf.DownloadState.LoadState.NONE;
    }

    /** Hears the shelf change (on the main thread): each of its books as changed in its state (flags 0x48). */
    public void addItemChangeListener(final BookListeners.ItemChangeListener listener) {
        addMainThreadListener(new Runnable() {
            @Override
            public void run() {
                // getBooks is read when the posted runnable runs on the main thread, so it reports
                // the shelf as it is then, and every book is reported, not only the changed ones.
                for (BookItem book : getBooks()) {
                    listener.onItemChanged(book, 0x48);
                }
            }
        });
    }

    /** Hears the shelf change (on the main thread): each book downloading as having gone on. */
    public void addDownloadListener(final BookListeners.BookDownloadListener listener) {
        addMainThreadListener(new Runnable() {
            @Override
            public void run() {
                for (BookItem book : getBooks()) {
                    // Only books whose context is DOWNLOADING are passed on; the rest of the shelf
                    // is skipped.
                    if (book.getBookContext() == BookContext.DOWNLOADING) {
                        listener.onBookDownloaded(book);
                    }
                }
            }
        });
    }

    /** Runs the listener on the main thread after each shelf change. */
    private void addMainThreadListener(final Runnable listener) {
        addListener(new Runnable() {
            @Override
            public void run() {
                // Posting keeps the wrapped listener on the main thread whichever thread reports
                // the shelf change.
                UiThread.post(listener);
            }
        });
    }
}
