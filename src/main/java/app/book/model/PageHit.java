package app.book.model;

import app.api.book.AudioDetail;
import app.api.book.BookDetailResponse;
import app.api.book.PurchaseType;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;
import android.content.Context;
import android.net.Uri;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import app.api.book.AppConfig;
import app.api.book.BookOptions;
import app.api.book.BookPurchase;
import app.cloud.books.BookOrderService;
import app.cloud.books.BookResponse;
import app.login.core.AccountManager;
import app.privacy.PrivacyManager2;
import app.privacy.common.Logger.Database;
import app.reader.core.lifecycle.AppState;
import app.reader.domain.personal.downloads.DownloadTaskManager;
import com.zalratec.app.books.api.PageContent;
import reader.earlyaccess.EarlyAccessManager;

/**
 * The shelf's book database: the books on the shelf by id, the books being bought and downloaded,
 * and the records' database. Books are added from files (by format) and found by id, by their
 * store id or by their file; listeners hear the shelf change.
 */
public abstract class PageHit extends PageBase implements CacheStore, AppConfig.ChangeListener, AppState.RunningStateListener {
    protected final Context context;
    protected final ReaderEnv env;
    protected final AppConfig appConfig;
    protected final AccountManager accountManager;
    protected final Selection selection;
    protected final BookOptions bookOptions;
    protected final BookOrderService orderService;
    protected final DownloadTaskManager taskManager;
    protected final EarlyAccessManager earlyAccessManager;
    protected final PrivacyManager2 privacyManager;
    /**
     * Reentrant: loadBook and prepareDownload hold it while calling methods that take it again on
     * the same thread.
     */
    protected final Lock lock = new Lock();
    protected final Transaction transaction = new Transaction();
    private final app.main.reader.domain.store.FictionService storeClient = new app.main.reader.domain.store.FictionService();
    /**
     * Keyed by shelf id, in the order books were first put; read and written only under the lock.
     */
    private final LinkedHashMap<Long, BookItem> books = new LinkedHashMap<>();
    /**
     * Guarded by its own monitor, not by the shelf's lock.
     */
    private final List<app.bookshelf.explorer.ReadRecord> records = new ArrayList<>();
    /**
     * Keyed by store id. A bought book's record waits here until saveItem puts it on the shelf.
     */
    private final LinkedHashMap<String, BookItem> pendingItems = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * One counter for books and categories, first giving 1. The two never share an id, and the
     * root's -9 is never drawn.
     */
    private final AtomicLong lastId = new AtomicLong();
    private final ShelfDao shelfDao = new ShelfDao();
    private final LinkedHashMap<Long, ShelfCategory> categories = new LinkedHashMap<>();
    private final ShelfCategory root = new ShelfCategory(this, -9L, false);
    private Database database;
    private int nextPage = 0;
    /** The account the shelf's sync is for (nobody while signed out). */
    protected volatile app.login.core.AccountSnapshot loginState = new app.login.core.AccountSnapshot();
    /** The cloud's files of the user's own books (the picked files of the Selection). */
    protected final CloudFiles repository = new CloudFiles();
    /**
     * busy holds for a whole sync, syncing only while a step shows progress. isSyncing is true
     * while either is set.
     */
    private volatile boolean busy = false;
    private volatile boolean syncing = false;
    private volatile String lastError = null;

    /** The shelf's lock: one holder at a time, who may take it again. */
    public static class Lock {
        private final ReentrantLock lock = new ReentrantLock();

        /** Whether a change to the shelf holds it now. */
        public boolean isBusy() {
            // True while any thread holds it, the caller included.
            return lock.isLocked();
        }

        public void acquire() {
            lock.lock();
        }

        public void release() {
            lock.unlock();
        }
    }

    /** The shelf's state: busy while a change holds it. */
    public Lock getState() {
        return lock;
    }

    /** A transaction of the shelf's database. */
    protected class Transaction {
        public void begin() {
            getWritableDb().beginTransaction();
        }

        public void setSuccessful() {
            getWritableDb().setTransactionSuccessful();
        }

        public void end() {
            getWritableDb().endTransaction();
        }
    }

    protected PageHit(Context context, ReaderEnv env, AppConfig appConfig, AccountManager accountManager,
                      Selection selection, BookOptions bookOptions, BookOrderService orderService,
                      DownloadTaskManager taskManager, EarlyAccessManager earlyAccessManager,
                      PrivacyManager2 privacyManager) {
        this.context = context;
        this.env = env;
        this.appConfig = appConfig;
        this.accountManager = accountManager;
        this.selection = selection;
        this.bookOptions = bookOptions;
        this.orderService = orderService;
        this.taskManager = taskManager;
        this.earlyAccessManager = earlyAccessManager;
        this.privacyManager = privacyManager;
        DkApp.get().addOnRunningStateChangedListener(this);
        if (accountManager != null) {
            accountManager.addListener(new app.login.core.AccountListener() {
                @Override
                public void onAccountLoginedTopHalf(app.login.core.Account2 account) {
                }

                @Override
                public void onAccountLoginedBottomHalf(app.login.core.Account2 account) {
                    // The shelf acts only once the sign-in has finished; its first half is
                    // ignored.
                    onSignedIn(new app.login.core.AccountSnapshot(account));
                }

                @Override
                public void onAccountLogoff(app.login.core.Account2 account) {
                    // Merges for the old account are then checked against this empty snapshot in
                    // mergeCloudItems.
                    loginState = new app.login.core.AccountSnapshot();
                }

                @Override
                public void onAccountDetailChanged(app.login.core.Account2 account) {
                }
            });
        }
    }

    // ---- the books ----

    /** Puts the book on the shelf (a book already there under its id is replaced); saves it. */
    public BookItem addBook(BookItem book) {
        lock.acquire();
        try {
            books.put(book.getId(), book);
            // The time and the saved mark are set before save, so the stored record holds them.
            book.setTime(System.currentTimeMillis());
            book.markSaved();
            book.save();
            // A book replaced under the same id is not listed twice in the root.
            if (!root.containsItem(book)) {
                root.addItem(book);
            }
        } finally {
            lock.release();
        }
        // Listeners run after this hold is released. Called from loadBook, the caller's outer hold
        // is still taken while they run.
        notifyUpdated();
        return book;
    }

    /** Adds the files to the shelf (a file already there keeps its book); the books of those whose format is known. */
    public List<BookItem> addFiles(File[] files) {
        List<BookItem> added = new ArrayList<>();
        for (File file : files) {
            BookItem book = loadBook(file);
            if (book != null) {
                added.add(book);
            }
        }
        return added;
    }

    /** The books of the files, each added to the shelf if it is not there (as {@link #addFiles}). */
    public List<BookItem> loadBooks(File[] files) {
        return addFiles(files);
    }

    /** The shelf's book for the file, added to the shelf if it is not there; null for a format that is not known. */
    public BookItem loadBook(File file) {
        lock.acquire();
        try {
            // The file is checked and the book added in one hold, so two calls for one file don't
            // make two books.
            BookItem book = getBookForFile(file);
            if (book != null) {
                return book;
            }
            // The id is drawn before the format is checked, so a file named "notes" still uses up
            // one id and gives null.
            book = newBook(formatOf(file.getName()), lastId.incrementAndGet());
            if (book == null) {
                return null;
            }
            book.setFileUri(Uri.fromFile(file).toString());
            // A book of the device's own takes its shelf id as its store id, e.g. "42", so
            // findBook finds it.
            book.setBookUuid(Long.toString(book.getId()));
            book.setSize(file.length());
            return addBook(book);
        } finally {
            lock.release();
        }
    }

    /** A new record of the format's book class, or null for a format whose book class is not in the build. */
    protected BookItem newBook(BookType format, long id) {
        // Builds the record only; it is not put on the shelf.
        if (format == BookType.TXT) {
            return new TxtPageCache(this, id, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false);
        }
        if (format == BookType.PDF) {
            return new PdfBookItem(this, id, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false);
        }
        if (format == BookType.EPUB) {
            return new EpubBookItem(this, id, BookContainerType.NONE, BookSerialType.NORMAL, BookContext.NORMAL, true, false);
        }
        if (format == BookType.ABK) {
            return new CloudChapterBook(this, id, BookContainerType.NONE, BookSerialType.SERIAL, BookContext.NORMAL, true, false);
        }
        if (format == BookType.SBK) {
            return new ChapterCache(this, id, BookContainerType.NONE, BookSerialType.SERIAL, BookContext.NORMAL, true, false);
        }
        return null;
    }

    /**
     * Puts a store serial on the shelf from the store's detail of it (the book already there under its id
     * takes the new detail); null for a detail that is not a serial's.
     */
    public BookItem addBook(BookDetailResponse detail) {
        if (!(detail instanceof AudioDetail)) {
            return null;
        }
        AudioDetail audioDetail = (AudioDetail) detail;
        BookItem found = findBook(audioDetail.getFiction().getBookUuid());
        // The book already there keeps its shelf id and takes the new detail.
        if (found instanceof AbstractBookState) {
            ((AbstractBookState) found).updateBookDetail(audioDetail);
            found.save();
            return found;
        }
        AbstractBookState book = (AbstractBookState) newBook(BookType.SBK, lastId.incrementAndGet());
        book.bindDetail(audioDetail, PurchaseType.NORMAL);
        return addBook(book);
    }

    /**
     * The shelf's book for the store's detail, put on the shelf if it is not there: a serial as
     * {@link #addBook(BookDetailResponse)} does, a whole book as a book of the cloud (its file not yet here).
     */
    public BookItem buildRequest(BookDetailResponse detail) {
        if (!(detail instanceof app.api.book.BookDetail)) {
            return addBook(detail);
        }
        app.reader.core.store.api.BookInfo2 info = ((app.api.book.BookDetail) detail).getDetail().mBookInfo;
        BookItem found = findBook(info.mBookUuid);
        if (found != null) {
            return found;
        }
        // A whole book of the store gets the EPUB class and stays cloud-only until its file comes.
        BookItem book = newBook(BookType.EPUB, lastId.incrementAndGet());
        book.setBookUuid(info.mBookUuid);
        book.setTitle(info.getTitle());
        book.setAuthorLine(info.getAuthor());
        book.setCoverUri(info.getCoverUri());
        book.setBookContext(BookContext.CLOUD_ONLY);
        return addBook(book);
    }

    /** The format a file's name gives (by its extension), or null for one that is not a book. */
    public static BookType formatOf(String fileName) {
        // "A.Book.PDF" gives "pdf" and PDF; "readme" and "book." give "" and null. Locale.ROOT
        // keeps the lowercasing the same in every locale.
        int dot = fileName.lastIndexOf('.');
        String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (BookType type : BookType.values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(extension)) {
                return type;
            }
        }
        return null;
    }

    /** The book with the store id (or, for a book of the device's own, the id it was given). */
    public BookItem findBook(String bookUuid) {
        lock.acquire();
        try {
            for (BookItem book : books.values()) {
                // The first match in shelf order wins, and store ids are compared exactly.
                if (book.getBookUuid().equals(bookUuid)) {
                    return book;
                }
            }
            return null;
        } finally {
            lock.release();
        }
    }

    public BookItem findBookById(long id) {
        lock.acquire();
        try {
            return books.get(id);
        } finally {
            lock.release();
        }
    }

    /** Puts the book first in the read history, read now (one entry a book). */
    public void addRecord(BookItem book) {
        synchronized (records) {
            // The monitor is reentrant, so removeRecord can take it again. The old entry goes
            // before the new one is put first.
            removeRecord(book.getBookUuid());
            records.add(0, new app.bookshelf.explorer.ReadRecord(book, System.currentTimeMillis()));
        }
    }

    /** The read history, the last read first. */
    public List<app.bookshelf.explorer.ReadRecord> getReadRecords() {
        synchronized (records) {
            // A copy, so callers can iterate while the history changes.
            return new ArrayList<>(records);
        }
    }

    public void removeRecord(String bookId) {
        synchronized (records) {
            // The record's bookId is matched against the book's store id.
            records.removeIf(record -> record.bookId.equals(bookId));
        }
    }

    public void clearAllRecords() {
        synchronized (records) {
            records.clear();
        }
    }

    /** The book whose file this is, or null. */
    public BookItem getBookForFile(File file) {
        lock.acquire();
        try {
            for (BookItem book : books.values()) {
                // Called on the argument, so a book with no file gives false rather than failing.
                if (file.equals(book.getBookFile())) {
                    return book;
                }
            }
            return null;
        } finally {
            lock.release();
        }
    }

    public List<BookItem> getBooks() {
        lock.acquire();
        try {
            // A copy: callers iterate it without holding the lock.
            return new ArrayList<>(books.values());
        } finally {
            lock.release();
        }
    }

    /** Saves the books' records; the listeners hear of it when asked. */
    public void updateBooks(List<BookItem> updated, boolean notify) {
        // Saved without the shelf's lock.
        for (BookItem book : updated) {
            book.save();
        }
        if (notify) {
            notifyUpdated();
        }
    }

    /** How the shelf shows its books. */
    public ReaderEnv.BookShelfType getBookShelfType() {
        return env.getBookShelfType();
    }

    /** The shelf's style, as the auto log names it. */
    public ReaderEnv.BookShelfType getPlatform() {
        return getBookShelfType();
    }

    /** Whether the shelf shows its books as a list (a row each) rather than a grid. */
    public boolean isEnabled() {
        return getBookShelfType() == ReaderEnv.BookShelfType.List;
    }

    public void setBookShelfType(ReaderEnv.BookShelfType type) {
        env.setBookShelfType(type);
        notifyUpdated();
    }

    /** The shelf's top category: every book on the shelf. */
    public ShelfCategory getRootCategory() {
        return root;
    }

    /** A new category of the reader's own, with the name. */
    public ShelfCategory createCategory(String name) {
        ShelfCategory category = new ShelfCategory(this, lastId.incrementAndGet(), false);
        category.onFailure(name);
        lock.acquire();
        try {
            categories.put(category.getId(), category);
        } finally {
            lock.release();
        }
        notifyUpdated();
        return category;
    }

    /** Puts the items in the category and out of every other of the reader's own (the top one holds every book). */
    public void moveToCategory(List<? extends DbRecord> items, ShelfCategory category) {
        // The root is not among these, so it keeps the items. Moving to the root only takes them
        // out of the others.
        for (ShelfCategory other : getCategories()) {
            if (other != category) {
                for (DbRecord item : items) {
                    other.removeItem(item);
                }
            }
        }
        if (category != root) {
            for (DbRecord item : items) {
                category.addItem(item);
            }
        }
        notifyUpdated();
    }

    public ShelfCategory findCategory(long id) {
        lock.acquire();
        try {
            // The root is not in the map and is found by its own id.
            return id == root.getId() ? root : categories.get(id);
        } finally {
            lock.release();
        }
    }

    /** The reader's own category of the name; null for none. */
    public ShelfCategory findCategory(String name) {
        for (ShelfCategory category : getCategories()) {
            // Names are compared exactly; the first of that name in creation order wins.
            if (category.getName() != null && category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    public List<ShelfCategory> getCategories() {
        lock.acquire();
        try {
            return new ArrayList<>(categories.values());
        } finally {
            lock.release();
        }
    }

    /** Takes the book off the shelf. */
    public void removeBook(BookItem book) {
        remove(book.getId());
    }

    private final ShelfPreference discountSetting = new ShelfPreference();

    /** Whether the shelf shows its books' discounts (also named the shelf's policy). */
    public ShelfPreference getSetting() {
        return discountSetting;
    }

    public ShelfPreference getPolicy() {
        return discountSetting;
    }

    /** Takes the book off the shelf, and its file too when asked. */
    public void removeBook(BookItem book, boolean deleteFile) {
        if (deleteFile) {
            // delete looks the book up before removing it, so its file can still be found.
            delete(book.getId());
        } else {
            remove(book.getId());
        }
    }

    public void removeBooks(List<BookItem> books, boolean deleteFiles) {
        for (BookItem book : books) {
            removeBook(book, deleteFiles);
        }
    }

    /** Keeps the books' records as they are now. */
    public void cacheBooks(List<BookItem> books) {
        updateBooks(books, false);
    }

    public void addListener(Runnable listener) {
        // A listener added twice is heard once. Listeners run on the thread that changed the shelf
        // and may remove themselves while running.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    protected void notifyUpdated() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private final java.util.concurrent.CopyOnWriteArrayList<BookInfoListener.Listener> stateListeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Hears each change of a book's state. */
    public void addListener(BookInfoListener.Listener listener) {
        stateListeners.addIfAbsent(listener);
    }

    public void removeListener(BookInfoListener.Listener listener) {
        stateListeners.remove(listener);
    }

    // ---- books being bought ----

    /** Readies the record of a bought book to be filled in: a new one of its format unless one is there. */
    protected void prepareDownload(BookPurchase purchase, BookResponse response) {
        String bookUuid = purchase.getBook().getBookUuid();
        lock.acquire();
        try {
            // A second purchase of the same store id while one is pending changes nothing.
            if (pendingItems.containsKey(bookUuid)) {
                return;
            }
            BookItem book = findBook(bookUuid);
            if (book == null) {
                // An id is drawn only when no record exists.
                book = newBook(BookType.EPUB, lastId.incrementAndGet());
                if (book == null) {
                    return;
                }
                book.setBookUuid(bookUuid);
                book.setBookContext(BookContext.CLOUD_ONLY);
            }
            // Held here even when the book is already on the shelf, until saveItem.
            pendingItems.put(bookUuid, book);
        } finally {
            lock.release();
        }
    }

    /** The record readied for a bought book, or null. */
    protected BookItem findPendingItem(String bookUuid) {
        lock.acquire();
        try {
            return pendingItems.get(bookUuid);
        } finally {
            lock.release();
        }
    }

    /** Puts a record filled in on the shelf; it is no longer pending. */
    protected void saveItem(BookItem book) {
        lock.acquire();
        try {
            // Unlike addBook, the record is not saved here and no listener is told.
            pendingItems.remove(book.getBookUuid());
            books.put(book.getId(), book);
            book.markSaved();
            if (!root.containsItem(book)) {
                root.addItem(book);
            }
        } finally {
            lock.release();
        }
    }

    /** The store's description of a bought book, kept with its record: its title line. */
    protected String toBookInfo(BookPurchase purchase) {
        return purchase.getBook().getNameLine();
    }

    // ---- refreshing ----

    /** Starts the refresh of the shelf over from its first page. */
    protected void reset() {
        nextPage = 0;
    }

    /**
     * Marks the page of the cloud's list of the user's books to read next and, while signed in, syncs
     * the shelf with the cloud (from its start for the first page).
     */
    protected void loadPage(int page) {
        if (accountManager != null && accountManager.isLoggedIn()) {
            // Goes back only by reset: loadPage(3) then loadPage(1) leaves 3. Nothing is marked
            // while signed out.
            nextPage = Math.max(nextPage, page);
            // Page 0 starts the sync over.
            syncWithCloud(page == 0, false, nextPage);
        }
    }

    // ---- the sync with the cloud ----

    /** The cloud's files of the user's own books: the one kept for a book is found by its file's name and size. */
    protected static class CloudFiles {
        public ItemResult load(BookItem book) {
            File file = book.getBookFile();
            if (file == null) {
                return null;
            }
            // Reads the Selection's instance, not the shelf's field. Two files of one name and
            // size, e.g. two "a.epub" of 1,024 bytes, both match the first listed.
            for (ItemResult result : Selection.getInstance().getSelectedItems()) {
                if (file.getName().equals(result.getName()) && file.length() == result.getSize()) {
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * Syncs the shelf with the cloud for the signed-in account: the bought books, then the serials
     * (taking off, with reset or force, the serials the cloud no longer lists), then the cloud's books
     * and gifts, and last the shelf's books are matched to the cloud's files. The shelf is busy until
     * it ends; the token cancels it.
     */
    public CancelToken syncWithCloud(boolean reset, boolean force, int mode) {
        final CancelToken token = new CancelToken();
        // The account is fixed for the whole sync. Every step carries this snapshot, so merges can
        // be dropped after a switch.
        final app.login.core.AccountSnapshot account = new app.login.core.AccountSnapshot(accountManager.getAccount());
        loginState = account;
        final ActionHandler handler = new ActionHandler(this, token, reset, force, mode, account);
        selection.select(handler);
        // busy stays set after this call returns; showError clears it.
        setBusy(true);
        showProgress();
        final app.reader.core.book.cache.CacheEvent event = new app.reader.core.book.cache.CacheEvent(handler);
        // Signed out, the handler is still told, through onStop, with the same event.
        if (!account.isLoggedIn()) {
            handler.onStop(event);
        } else {
            handler.onStart(event);
        }
        return token;
    }

    /** The user signed in: the shelf takes the cloud's lists of the user's books. */
    protected void onSignedIn(app.login.core.AccountSnapshot account) {
        loginState = account;
        showProgress();
        PageLink.getInstance().refresh(new CloudLoadListener(this, account));
    }

    /** The sync's first step: the cloud's bought books. */
    protected void loadPages(boolean reset, boolean force, int mode, app.login.core.AccountSnapshot account, CancelToken token) {
        // reset or force reads the cloud's list again.
        PageLink.getInstance().fetch(reset || force, new FetchCallback(this, token, account, reset, force, mode));
    }

    /** The bought books are on the shelf: the serials next. */
    protected void startLoad(boolean reset, boolean force, int mode, app.login.core.AccountSnapshot account, CancelToken token) {
        BaseDrawable.getInstance().fetch(new ReloadCallback(this, token, account, reset, force, mode));
    }

    /** After a sign-in's bought books: the serials are read again and put on the shelf. */
    protected void startLoad(app.login.core.AccountSnapshot account) {
        BaseDrawable.getInstance().refresh(new ReloadListener(this, account));
    }

    /** The sync's last step: the shelf's own books are matched to the cloud's files, off the main thread. */
    protected void applyPages(boolean reset, boolean force, int mode, app.login.core.AccountSnapshot account, final CancelToken token) {
        // The book list is taken on the calling thread, so books added after are not matched this
        // time.
        final List<BookItem> own = getBooks();
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                new ApplyRunnable(PageHit.this, own).run();
                // Progress and listeners are handled on the UI thread.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        notifyUpdated();
                    }
                });
            }
        });
    }

    @Override
    protected void mergeCloudItems(app.login.core.AccountSnapshot account, List<?> items, boolean replace) {
        // A null account merges whatever the login; another account's items are dropped.
        if (account != null && !account.matches(loginState)) {
            return;
        }
        java.util.Set<String> listed = new java.util.HashSet<>();
        for (Object item : items) {
            boolean serial = item instanceof DrawableItem;
            app.cloud.books.BookItem cloudBook = serial ? ((DrawableItem) item).book
                    : item instanceof PageLinkItem ? ((PageLinkItem) item).book : null;
            // Items of other types give no cloud book and are skipped.
            boolean hidden = serial ? ((DrawableItem) item).book.isHidden()
                    : cloudBook != null && ((PageLinkItem) item).book.isHidden();
            // A hidden item is not listed, so with replace a cloud-only serial now hidden is taken
            // off.
            if (cloudBook == null || hidden) {
                continue;
            }
            listed.add(cloudBook.getBookUuid());
            // A book already on the shelf, in any context, keeps its record but still counts as
            // listed.
            if (findBook(cloudBook.getBookUuid()) != null) {
                continue;
            }
            BookItem book = newBook(serial ? BookType.SBK : BookType.EPUB, lastId.incrementAndGet());
            if (book == null) {
                continue;
            }
            book.setBookUuid(cloudBook.getBookUuid());
            book.setTitle(cloudBook.getTitle());
            book.setBookContext(BookContext.CLOUD_ONLY);
            addBook(book);
        }
        if (replace) {
            for (BookItem book : getBooks()) {
                // Only cloud-only serials go; books of any other context stay even if the cloud no
                // longer lists them.
                if (book.getSerialType() == BookSerialType.SERIAL && book.getBookContext() == BookContext.CLOUD_ONLY
                        && !listed.contains(book.getBookUuid())) {
                    // Each removal tells the listeners.
                    remove(book.getId());
                }
            }
        }
    }

    /** A sync step's work began or goes on: the shelf's listeners hear it. */
    protected void showProgress() {
        syncing = true;
        notifyUpdated();
    }

    protected void hideProgress() {
        syncing = false;
        notifyUpdated();
    }

    /** A sync failed ("" where no message is given): it no longer runs or holds the shelf busy. */
    protected void showError(String error) {
        // A null message is kept as "", so null from getSyncError means no failure was recorded.
        lastError = error == null ? "" : error;
        syncing = false;
        setBusy(false);
        notifyUpdated();
    }

    /** Whether a sync with the cloud holds the shelf. */
    protected void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isSyncing() {
        // hideProgress clears syncing only, so the shelf stays syncing while busy is set.
        return busy || syncing;
    }

    /** The last sync's failure, or null. */
    public String getSyncError() {
        return lastError;
    }

    /** The settings changed: the books hear them. */
    protected void applyConfig(AppConfig config) {
        for (BookItem book : getBooks()) {
            book.onChange(config);
        }
    }

    @Override
    public void onChanged(AppConfig config) {
        applyConfig(config);
    }

    // ---- CacheStore ----

    @Override
    public PageContent getApi() {
        return new PageContent(null, null);
    }

    @Override
    public synchronized void open() {
        // Synchronized on this, not on the shelf's lock. The database is opened once, on first
        // use.
        getWritableDb();
    }

    @Override
    public void close() {
    }

    @Override
    public synchronized Database getReadableDb() {
        // Reads share the one writable handle.
        return getWritableDb();
    }

    @Override
    public synchronized Database getWritableDb() {
        if (database == null) {
            database = new Database(new File(context.getFilesDir(), "bookshelf.db").getPath());
        }
        return database;
    }

    @Override
    public BookTable getTable() {
        return BookTable.BOOKS;
    }

    @Override
    public File getDir() {
        return env.getCloudBookDirectory();
    }

    @Override
    public File getTempDir() {
        return env.getTempDirectory();
    }

    @Override
    public DownloadTaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    public void save(BookItem item) {
        item.save();
    }

    @Override
    public void saveWithStamp(BookItem item, long stamp) {
        item.setStamp(stamp);
        item.save();
    }

    /** Takes the record off the shelf (its file stays). */
    @Override
    public void remove(long id) {
        lock.acquire();
        try {
            // The file is kept; the book leaves the root and every category. Listeners are told
            // after the lock is released.
            BookItem book = books.remove(id);
            if (book != null) {
                root.removeItem(book);
                for (ShelfCategory category : categories.values()) {
                    category.removeItem(book);
                }
            }
        } finally {
            lock.release();
        }
        notifyUpdated();
    }

    /** Takes the record off the shelf and deletes its file. */
    @Override
    public void delete(long id) {
        // Looked up first: after remove, findBookById gives null and the file could not be found.
        BookItem book = findBookById(id);
        remove(id);
        if (book != null && book.getBookFile() != null) {
            book.getBookFile().delete();
        }
    }

    @Override
    public void update(BookItem item, ItemUpdate update) {
        lock.acquire();
        try {
            // The change and the save run in one hold, so no other change comes between them. No
            // listener is told.
            update.apply(item);
            item.save();
        } finally {
            lock.release();
        }
    }

    @Override
    public DbRecord get(long id) {
        return findBookById(id);
    }

    @Override
    public void updateFlags(DbRecord item, int mask) {
        item.addFlags(mask);
        item.save();
    }

    @Override
    public boolean exists(long id) {
        return findBookById(id) != null;
    }

    @Override
    public BookOrderService getOrderService() {
        return orderService;
    }

    @Override
    public void lock(long id) {
        // The id is not used: the whole shelf is locked. The thread that locks must unlock, as
        // ReentrantLock throws IllegalMonitorStateException otherwise.
        lock.acquire();
    }

    @Override
    public void unlock(long id) {
        lock.release();
    }

    @Override
    public void notifyChange(DbRecord item, int flags) {
        if (item instanceof BookItem) {
            for (BookInfoListener.Listener listener : stateListeners) {
                listener.onStateChanged((BookItem) item);
            }
        }
        notifyUpdated();
    }

    @Override
    public DbRecord lookup(long id) {
        DbRecord found = findBookById(id);
        // Books and categories draw ids from one counter, so an id names at most one of them; the
        // root is found by -9.
        return found != null ? found : findCategory(id);
    }

    @Override
    public ShelfDao getShelfDao() {
        return shelfDao;
    }

    @Override
    public app.main.reader.domain.store.FictionService getStoreClient() {
        return storeClient;
    }

    @Override
    public void onChange(BookItem book, long time) {
        notifyUpdated();
    }

    @Override
    public void openBook(final BookItem book, final BookOpener.BookCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The book is loaded off the UI thread; the callback is posted to the UI thread.
                book.load();
                final boolean onShelf = exists(book.getId());
                if (onShelf && accountManager != null && accountManager.isLoggedIn()) {
                    // A book opened while signed in takes the cloud's notes of it.
                    UiThread.post(() -> book.syncNotes(null));
                }
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onShelf) {
                            callback.onLoaded(book);
                        } else {
                            // A book no longer on the shelf after loading gets an empty error
                            // message.
                            callback.onError("");
                        }
                    }
                });
            }
        });
    }
}
