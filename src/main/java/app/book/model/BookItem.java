package app.book.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import app.pdf.layout.page.BookContext;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;
import app.api.book.PurchaseType;
import app.api.book.ChapterPurchaseList;
import app.reader.common.event.AutoPayEvent;
import app.reader.core.util.Strings;

/**
 * A book on the shelf, a record of the shelf database: its id, the file that holds it, how its content
 * is kept and where its file stands, its reading position, progress and notes. Each format opens its
 * document in its own way.
 */
public abstract class BookItem extends DbRecord {
    /**
     * onStop and onPause each take one off this count, and isReading() holds while it is above
     * zero.
     */
    protected final AtomicInteger loaderCount = new AtomicInteger();
    private final BookContainerType containerType;
    protected final BookSerialType serialType;
    private app.book.model.BookContext bookContext;
    private final TraceInfo traceInfo = new TraceInfo();
    /**
     * Synchronized because notes are added, removed and cleared from sync work as well as the
     * reader. getNotes() hands out an array snapshot to iterate.
     */
    private final List<Note> notes = Collections.synchronizedList(new ArrayList<Note>());
    /**
     * The string setters below turn null into "", so these getters never return null.
     */
    private String bookUuid = "";
    private String fileUri = "";
    private String title = "";
    private String trackingInfo = "";
    private String readingPosition = "";
    /**
     * This stays null until a progress is set, so getProgress() may return null.
     */
    private ProgressInfo readingProgress = null;
    /** How far the book's download (a serial's chapters) has come, from 0 to 10000. */
    protected volatile int progress = 0;
    private long size = 0;
    private long time = 0;
    private int order = 0;
    private String revision = "";
    private String bookInfo = "";
    private String downloadUri = "";
    private String md5 = "";
    private int price = 0;
    /**
     * setDrmStatus turns null into EMPTY. hasExpiry and isDownloadBlocked read the status without
     * a null check.
     */
    private StatusInfo status = StatusInfo.EMPTY;
    private ProtectionLevel protectionLevel = ProtectionLevel.NONE;

    /** Where the reader found the book (the store's trace id of the list it came from; "" when none). */
    public static class TraceInfo {
        public String traceId = "";
    }

    protected BookItem(CacheStore store, long id, BookContainerType containerType, BookSerialType serialType,
                       app.book.model.BookContext bookContext, boolean pending, boolean inserted) {
        super(store, id, pending, inserted);
        this.containerType = containerType;
        this.serialType = serialType;
        this.bookContext = bookContext;
    }

    /**
     * Column 0 of the row is the record id. The container, serial type and context are fixed
     * defaults here, whatever the row holds.
     */
    protected BookItem(CacheStore store, Cursor cursor) {
        super(store, cursor.getLong(0), false, true);
        this.containerType = BookContainerType.NONE;
        this.serialType = BookSerialType.NORMAL;
        this.bookContext = app.book.model.BookContext.NORMAL;
        loadFrom(cursor);
    }

    /** Opens the book's document; the listener hears it load. */
    public abstract DocumentModel openDocument(PageLoader loader, PageStateListener listener);

    /**
     * Hears the book's document for the reader's listener: on its start the pending revision becomes
     * the book's, and a stop or pause ends this open of the document.
     */
    protected PageStateListener newDocumentListener(final PageStateListener cacheListener) {
        return new PageStateListener() {
            @Override
            public void onStart(DocumentModel dm) {
                // The pending revision is taken only when it is non-empty and differs from the
                // current one. From then on isPendingUpdate() is false.
                if (!TextUtils.isEmpty(getPendingRevision()) && !getPendingRevision().equals(getRevision())) {
                    BookItem.this.setRevision(getPendingRevision());
                }
                if (cacheListener != null) {
                    cacheListener.onStart(dm);
                }
            }

            @Override
            public void onStartWith(DocumentModel dm, PdfElement element) {
                if (cacheListener != null) {
                    cacheListener.onStartWith(dm, element);
                }
            }

            @Override
            public void onStop(DocumentModel dm) {
                // This open of the document ends here, so isReading() may turn false.
                BookItem.this.loaderCount.decrementAndGet();
                if (cacheListener != null) {
                    cacheListener.onStop(dm);
                }
            }

            @Override
            public void onPause(DocumentModel dm) {
                BookItem.this.loaderCount.decrementAndGet();
                if (cacheListener != null) {
                    cacheListener.onPause(dm);
                }
            }

            @Override
            public void onResume(DocumentModel dm) {
                if (cacheListener != null) {
                    cacheListener.onResume(dm);
                }
            }

            @Override
            public void onError(DocumentModel dm) {
                if (cacheListener != null) {
                    cacheListener.onError(dm);
                }
            }

            @Override
            public void onFinish(DocumentModel dm) {
                if (cacheListener != null) {
                    cacheListener.onFinish(dm);
                }
            }
        };
    }

    public abstract BookType getBookFormat();

    /** Where the document's content comes from, or null while the book's file is not there. */
    public abstract BookContext createCacheInfo();

    @Override
    protected void writeValues(ContentValues values) throws Exception {
        // Only the id, file uri, title and reading position are written here. Size, time, order,
        // revision and the rest are not put into the row by this method.
        values.put(Strings.decode(""), bookUuid);
        values.put(Strings.decode(""), fileUri);
        values.put(Strings.decode(""), title);
        values.put(Strings.decode(""), readingPosition);
    }

    @Override
    protected void readCursor(Cursor cursor) throws Exception {
    }

    /** Whether the book carries ads (the store's books say so; others carry none). */
    public boolean isAdEnabled() {
        return false;
    }

    @Override
    public boolean isSynced() {
        // A book counts as synced once its record has a stamp.
        return hasStamp();
    }

    @Override
    protected void onFailure(String message) {
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    protected String getTableName() {
        return Strings.decode("");
    }

    public String getBookUuid() {
        return bookUuid;
    }

    public void setBookUuid(String bookUuid) {
        this.bookUuid = bookUuid == null ? "" : bookUuid;
    }

    public String getBookId() {
        return bookUuid;
    }

    /** The name its cover shows: the title. */
    public String getBookName() {
        return getTitle();
    }

    /** The book's title: as set, else its file's name without the extension, or its id for a book without a file. */
    public String getTitle() {
        // An example: with no title, "/books/Moby.Dick.epub" gives "Moby.Dick". For ".hidden" the
        // dot is at 0, so the whole name stays.
        if (!title.isEmpty()) {
            return title;
        }
        File file = getBookFile();
        if (file == null) {
            return bookUuid;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /** Where the book was found, for the statistics; reported once, then cleared. */
    public String getTrackingInfo() {
        return trackingInfo;
    }

    public void setTrackingInfo(String trackingInfo) {
        this.trackingInfo = trackingInfo == null ? "" : trackingInfo;
    }

    /** The uri of the book's file ("file://..."), or "" for a book without one. */
    public String getBookUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri == null ? "" : fileUri;
    }

    public File getBookFile() {
        return fileUri.isEmpty() ? null : new File(Uri.parse(fileUri).getPath());
    }

    /** The path of the book's file, or "" for a book without one. */
    public String getFilePath() {
        File file = getBookFile();
        return file == null ? "" : file.getPath();
    }

    public BookContainerType getContainerType() {
        return containerType;
    }

    public BookSerialType getSerialType() {
        return serialType;
    }

    public app.book.model.BookContext getBookContext() {
        return bookContext;
    }

    public void setBookContext(app.book.model.BookContext bookContext) {
        this.bookContext = bookContext;
    }

    /** When the book was last read (or put on the shelf), in milliseconds. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** The book's place on the shelf as the reader arranged it (0: not arranged). */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision == null ? "" : revision;
    }

    /** The store's description of the book, kept with its record. */
    public String getBookInfo() {
        return bookInfo;
    }

    /** The book's introduction: the store's description of it. */
    public String getIntro() {
        return getBookInfo();
    }

    public void setBookInfo(String bookInfo) {
        this.bookInfo = bookInfo == null ? "" : bookInfo;
    }

    /**
     * The book's file is to be (re)downloaded: from the uri, at the revision, checked by the MD5. A book
     * with a file of its own is updating, one without is downloading; the download centre fetches it.
     */
    public void update(long id, String uri, String revision, String md5, boolean force, AutoPayEvent autoPay) {
        // Null uri and MD5 become "". The revision is set at once.
        this.downloadUri = uri == null ? "" : uri;
        this.md5 = md5 == null ? "" : md5;
        setRevision(revision);
        File file = getBookFile();
        // force makes the book DOWNLOADING even when its file exists. Only an existing file
        // without force gives UPDATING.
        setBookContext(file != null && file.exists() && !force
                ? app.book.model.BookContext.UPDATING : app.book.model.BookContext.DOWNLOADING);
        // The new download uri, MD5, revision and context are saved right away.
        save();
    }

    /** Where the book's file is downloaded from ("" when it is not to be). */
    public String getDownloadUri() {
        return downloadUri;
    }

    public String getMd5() {
        return md5;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /** The book's DRM licence; empty for a book without one. */
    public StatusInfo getDrmStatus() {
        return status;
    }

    public void setDrmStatus(StatusInfo status) {
        this.status = status == null ? StatusInfo.EMPTY : status;
    }

    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    public void setProtectionLevel(ProtectionLevel protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    /** Where the reader is in the book; empty at its start. */
    public ReadingPosition getReadingPosition() {
        // A new object is built on each call from the stored string and the current format.
        return new ReadingPosition(getBookFormat(), readingPosition);
    }

    public void setReadingPosition(ReadingPosition position) {
        // A null position is stored as "", which reads back as the book's start.
        this.readingPosition = position == null ? "" : position.toString();
    }

    public ProgressInfo getProgress() {
        return readingProgress;
    }

    public void setProgress(ProgressInfo progress) {
        this.readingProgress = progress;
    }

    public Note[] getNotes() {
        return notes.toArray(new Note[0]);
    }

    /**
     * Each call saves the book, so a batch is best added in one call.
     */
    public void addNotes(List<Note> added) {
        notes.addAll(added);
        save();
    }

    /** The book's reading-session records among its notes. */
    public SessionRecord[] getSessionRecords() {
        List<SessionRecord> records = new ArrayList<>();
        for (Note note : getNotes()) {
            if (note instanceof SessionRecord) {
                records.add((SessionRecord) note);
            }
        }
        return records.toArray(new SessionRecord[0]);
    }

    /** Takes the notes off the book (remove) or puts them on it. */
    public void updateAnnotations(List<? extends Note> changed, boolean remove) {
        if (remove) {
            // Both branches save, since addNotes saves too.
            notes.removeAll(changed);
            save();
        } else {
            addNotes(new ArrayList<Note>(changed));
        }
    }

    public void updateAnnotations(Note added) {
        updateAnnotations(Collections.singletonList(added), false);
    }

    /** Whether the book has a file of its own on the device. */
    public boolean isSupported() {
        return getBookFile() != null;
    }

    /** The number that the auto log gives the book: its id. */
    public String getPageNumber() {
        return bookUuid;
    }

    /** A book read from the store rather than from a file of its own on the device. */
    public boolean isOnline() {
        return getBookFile() == null;
    }

    /** A book of the store: one without a file of its own, or a serial (whose chapters the store gives). */
    public boolean isOnlineBook() {
        return serialType == BookSerialType.SERIAL || isOnline();
    }

    /** A book of the device's own: one with a file. */
    public boolean isLocalBook() {
        return getBookFile() != null;
    }

    /** Whether the book has an id in the store (one that a cloud list holds): its share links name it. */
    public boolean hasSourceId() {
        // True for every book except one that getType() puts in no cloud list (-1).
        return !isCloud();
    }

    public String getSourceId() {
        return getBookUuid();
    }

    /** A book that no cloud list holds (a file of the device's own): the cleaning of invalid books leaves it. */
    public boolean isCloud() {
        return getType() == -1;
    }

    /** Whether the book's file is on the device. */
    public boolean isLocal() {
        return getBookFile() != null && getBookFile().exists();
    }

    /** Whether the book can be read now: a store book always, a local one once its file is there. */
    public boolean isReady() {
        File file = getBookFile();
        // A book without a file counts as ready.
        return file == null || file.exists();
    }

    /** A book opened only for a while (a file from outside the shelf, in the app's cache). */
    public boolean isTemporary() {
        File file = getBookFile();
        // This is a plain string prefix test on the two paths.
        return file != null && file.getPath().startsWith(com.duokan.reader.ReaderEnv.get().getTempDirectory().getPath());
    }

    /** Whether all of the book is out: a serial still being written is not. */
    public boolean isCompleted() {
        return serialType != BookSerialType.SERIAL;
    }

    public String getOnlineId() {
        return bookUuid;
    }

    public String getLocalId() {
        return bookUuid;
    }

    public TraceInfo getTraceInfo() {
        return traceInfo;
    }

    // The store's side of a book: its cloud record, price in cents, serial terms and discounts.
    // Store books (AbstractBookState) keep these; a book of the device's own has none.

    /** How a comic is read: not a comic, page by page, or as one vertical strip. */
    public enum ComicMode { NORMAL, PAGE_COMIC, VERTICAL_COMIC }

    /** What the shelf keeps of a whole (not serial) store book's terms. */
    public static class BookRecord {
        public boolean vipFree;
        public boolean autoBuy;
        public int chapterCount;
    }

    /** The book's cloud record (id, link, revision, MD5) and its change flags. */
    protected final BookFlags cloudInfo = new BookFlags();
    /**
     * Field initializers run after super() returns, so the store set by DbRecord's constructor is
     * already there.
     */
    protected final CacheStore cacheStore = store;
    protected int cent = 0;
    private final BookRecord bookRecord = new BookRecord();
    private ComicMode comicMode = ComicMode.NORMAL;
    private PurchaseType source = PurchaseType.NORMAL;
    private String coverUri = "";
    private String authorLine = "";
    private long updateTime = 0;

    /** The next piece of the book's pending work for the shelf's running work (none by default). */
    protected RunnableFuture<?> nextPendingFuture() {
        return null;
    }

    /** The book's cloud record changed. */
    protected void onFlagsChanged(BookFlags flags) {
    }

    /** The user's auto-pay choice changed. */
    public void onAutoPayEvent(AutoPayEvent event) {
    }

    public ChapterPurchaseList getDiscountInfo() {
        return null;
    }

    public boolean isSerialAutoBuy() {
        return false;
    }

    public boolean isVipFree() {
        return false;
    }

    /** {@link #isVipFree()} under the name the audio pages and the free countdown give it. */
    public final boolean isVipFree2() {
        return isVipFree();
    }

    public boolean isOnSale() {
        return true;
    }

    public boolean isAutoPayEnabled(boolean paid) {
        return false;
    }

    public long getDiscountEndTime() {
        return 0;
    }

    /** Whether the book comes in chapters (a serial). */
    public boolean hasChapters() {
        return serialType == BookSerialType.SERIAL;
    }

    /** Whether chapters came since the book was last read. */
    public boolean hasNewChapters() {
        return false;
    }

    /** When the book's newest content was added (its update time). */
    public long getAddedTime() {
        return getUpdateTime();
    }

    public int getMaxDiscount() {
        return 0;
    }

    /** Begins a change of the record under the store's lock: the record is read first. */
    protected void startWork() {
        load();
    }

    /** Ends a change begun with {@link #startWork()}: the flags set since then are written. */
    protected void finishWork() {
        // The save that goes with the load in startWork(). Changes made between the two are
        // persisted here.
        save();
    }

    /** What the book's content is like: a store serial's chapters come encoded. */
    public static class ContentInfo {
        public boolean textEncoded;
    }

    public ContentInfo getContentInfo() {
        ContentInfo info = new ContentInfo();
        // True for serials only; whole books and trials count as not encoded.
        info.textEncoded = serialType == BookSerialType.SERIAL;
        return info;
    }

    /** The revision that the cloud record names, to be taken once the book's new content opens. */
    public String getPendingRevision() {
        return cloudInfo.revision;
    }

    /** Whether the cloud names a revision other than the book's own: new content waits to be taken. */
    public boolean isPendingUpdate() {
        String pending = getPendingRevision();
        // The same test as isUpdateAvailable().
        return pending != null && !pending.isEmpty() && !pending.equals(getRevision());
    }

    /** How many chapters the book holds: none for a whole book; a serial counts its own. */
    public int getPageCount() {
        return 0;
    }

    /** Deletes the book's file (a folder with what it holds when recursive); whether none is left. */
    public boolean deleteFile(boolean recursive) {
        File file = getBookFile();
        if (file != null && recursive && file.isDirectory()) {
            // Only the direct children are deleted. A child folder that still holds files stays,
            // and the folder's own delete below then fails and false is returned.
            for (File child : file.listFiles()) {
                child.delete();
            }
        }
        // True with no file or a file already gone; otherwise the result of the delete.
        return file == null || !file.exists() || file.delete();
    }

    /** Whether the book's file (or folder) is on the device. */
    public boolean hasLocalFile() {
        File file = getBookFile();
        return file != null && file.exists();
    }

    /** Tells the shelf that the book's state changed. */
    protected void notifyStateChanged() {
        // The change is stamped with the current time.
        getStore().onChange(this, System.currentTimeMillis());
    }

    // What a book with chapters (a store serial) offers; a whole book has no chapters.

    /** Readies one chapter for reading (downloads it). */
    public void preload(String chapterId, boolean showUi) {
    }

    /** Reads the book's record again. */
    public void refresh() {
        load();
    }

    public boolean supportsChapters() {
        return false;
    }

    /** Whether the book's content can be fetched from the store now. */
    public boolean isRemoteReady() {
        return false;
    }

    public boolean isOnlineSerial() {
        return false;
    }

    /** The chapters that the user may read. */
    public List<String> getReadableChapters() {
        return Collections.emptyList();
    }

    /** Whether the book came from the device's files rather than the store. */
    public boolean isImported() {
        return isLocalBook();
    }

    // What the covers show of a book.

    public String getAuthor() {
        return getAuthorLine();
    }

    public String getBookPath() {
        return getFilePath();
    }

    /** Where the book's cover is kept on the device (a file uri in the shelf's folder, by the book's id). */
    public String getCoverPath() {
        // An example: id 42 gives a file uri of <cache dir>/covers/42.png.
        return Uri.fromFile(new File(new File(getCacheDir(), "covers"), getId() + ".png")).toString();
    }

    public String getOnlineCoverUrl() {
        return getCoverUri();
    }

    public boolean isComic() {
        return comicMode != ComicMode.NORMAL;
    }

    /** Whether a store id names an audio book: no id in this build marks one (as with {@link #isFree}). */
    public static boolean isAudioBookId(String bookId) {
        return false;
    }

    /** Whether the book came from the carrier's reading service: none comes into the shelf in this app. */
    public boolean isCmReadBook() {
        return false;
    }

    /** Whether the book's licence runs for a time only. */
    public boolean isTimeLimited() {
        return hasExpiry();
    }

    /** Whether the book holds its whole content or a trial's. */
    public app.reader.main.book.model.BookContentMode getContentMode() {
        // Only a TRIAL serial type reads as a trial; every other type is full content.
        return serialType == BookSerialType.TRIAL
                ? app.reader.main.book.model.BookContentMode.TRIAL : app.reader.main.book.model.BookContentMode.CONTENT;
    }

    protected BookRecord getBookRecord() {
        return bookRecord;
    }

    public int getCent() {
        return cent;
    }

    /** Whether the book's DRM licence runs out (one with a time does). */
    public boolean hasExpiry() {
        // A timestamp of 0 or less means the licence has no end.
        return getDrmStatus().timestamp > 0;
    }

    /** When the book's record was last synced with the cloud (its stamp; 0: never). */
    public long getSyncTime() {
        return getStamp();
    }

    public void setFilePath(String uri) {
        setFileUri(uri);
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public ComicMode getComicMode() {
        return comicMode;
    }

    public void setComicMode(ComicMode comicMode) {
        this.comicMode = comicMode;
    }

    /** Whether a store id names a comic: no id in this build marks a book as one (as with {@link #isFree}). */
    public static boolean isComicBook(String bookUuid) {
        return false;
    }

    public PurchaseType getSource() {
        return source;
    }

    public void setSource(PurchaseType source) {
        this.source = source;
    }

    public String getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri == null ? "" : coverUri;
    }

    public String getAuthorLine() {
        return authorLine;
    }

    public void setAuthorLine(String authorLine) {
        this.authorLine = authorLine == null ? "" : authorLine;
    }

    /** Whether the store's detail of the book was saved with the app's files (a book given with the app). */
    public boolean hasLocalCache() {
        File dir = com.duokan.reader.ReaderEnv.get().getExternalFilesDirectory();
        return dir != null && new File(dir, getBookUuid()).isDirectory();
    }

    public BookType getBookType() {
        return getBookFormat();
    }

    public boolean isTemp() {
        return isTemporary();
    }

    /** The kind of store book that an id names: serials have ids of digits only, the rest are whole books. */
    public static BookType typeOf(String bookId) {
        // TextUtils.isDigitsOnly is true for "", hence the empty check. "12345" gives SBK; "abc1",
        // "" and null give EPUB.
        return bookId != null && !bookId.isEmpty() && android.text.TextUtils.isDigitsOnly(bookId) ? BookType.SBK : BookType.EPUB;
    }

    /** Whether the store gives the book away: no id in this build marks a book as free. */
    public static boolean isFree(String bookId) {
        return false;
    }

    /** A store link of a book's page (the store's {@code /book/} pages). */
    public static boolean isBookUrl(String url) {
        // Plain substring tests: any text holding the segment matches, even in its query part.
        return url != null && url.contains("/book/");
    }

    /** A store link of an audio book's page. */
    public static boolean isAudioUrl(String url) {
        return url != null && url.contains("/audio/");
    }

    /** A store link of a serial's reading page (the store's {@code /reader/} pages). */
    public static boolean isSeriesUrl(String url) {
        return url != null && url.contains("/reader/");
    }

    /** Whether the store sold the book ahead of its release: no id in this build marks a book so. */
    public static boolean isPrepaid(String bookId) {
        return false;
    }

    /** Whether a reader has the book's document open now. */
    public boolean isReading() {
        return loaderCount.get() > 0;
    }

    /** Whether the text is a well-formed web address. */
    public static boolean isValidUrl(String text) {
        return android.webkit.URLUtil.isValidUrl(text);
    }

    /** The device the book's licence was given to (this one). */
    public String getDeviceId() {
        return com.duokan.reader.ReaderEnv.get().getDeviceId();
    }

    /** The signed-in user, whose book this is ("" while nobody is signed in). */
    public String getUserId() {
        return app.login.core.AccountManager.getInstance().getUserId();
    }

    /** The key of the book's licence ("" for a book without one). */
    public String getSessionKey() {
        return status.key;
    }

    // The cloud's side of a book (BookIndex, the shelf's sync): the list it belongs in and its key there.
    private ItemResult cloudFile = null;

    /** The book's file kept in the cloud (a file of the device's own), or null. */
    public ItemResult getResult() {
        return cloudFile;
    }

    public void setResult(ItemResult result) {
        this.cloudFile = result;
    }

    /**
     * The cloud list the book belongs in: 1 a serial, 0 a bought book (one that is not only on the
     * device, or whose file is in the bought books' folder), 3 a file of the device's own kept in the
     * cloud, -1 none.
     */
    public int getType() {
        // The checks go in order, and the first to match wins: a serial is list 1 even when its
        // file lies in the bought books' folder.
        if (serialType == BookSerialType.SERIAL) {
            return 1;
        }
        File file = getBookFile();
        File cloudDir = com.duokan.reader.ReaderEnv.get().getCloudBookDirectory();
        // File.equals compares the paths as written. The file's parent must spell the cloud
        // folder's path exactly the same way.
        if (bookContext != app.book.model.BookContext.NORMAL
                || (file != null && cloudDir != null && cloudDir.equals(file.getParentFile()))) {
            return 0;
        }
        return cloudFile != null ? 3 : -1;
    }

    /** The book's key in its cloud list: its cloud file's hash, else its store id. */
    public String getKey() {
        // getType() returns 3 only when cloudFile is set, so this call cannot meet a null.
        return getType() == 3 ? cloudFile.getHash() : bookUuid;
    }

    // The book's notes synced with the cloud (NoteSyncer, SyncObserverImpl): the progress sync's record,
    // the cloud's version of the notes, and the merged notes waiting to become the book's.
    private ImageTarget downloadRecord = new ImageTarget();
    private long cloudVersion = 0;
    private final List<Note> mergedNotes = Collections.synchronizedList(new ArrayList<Note>());

    public ImageTarget getDownloadRecord() {
        return downloadRecord;
    }

    public void saveDownloadRecord(ImageTarget record) {
        this.downloadRecord = record;
    }

    public long getCloudVersion() {
        return cloudVersion;
    }

    /** The cloud's version of the book's notes (the tag names the sync; "" for none). */
    public void setCloudVersion(long version, String tag) {
        // The version is saved at once.
        this.cloudVersion = version;
        save();
    }

    /** Syncs the book's notes with the cloud's: the merged notes become the book's (the reader reopens at the anchor). */
    public void syncNotes(app.pdf.layout.page.Anchor anchor) {
        // The first argument is true for a book without a file of its own. The cloud version sent
        // is the last one recorded here.
        app.cloud.books.NoteEntry entry = new app.cloud.books.NoteEntry(!isLocalBook(), getTitle(), getBookUuid(),
                getRevision(), cloudVersion);
        List<app.cloud.books.NoteAnnotation> annotations = new ArrayList<>();
        for (Note note : getNotes()) {
            annotations.add(new app.cloud.books.NoteAnnotation(note.getComment(), getBookUuid(), note.getContentValue(), 0,
                    new java.util.Date(note.getCreatedAt()), new java.util.Date(note.getUpdatedAt()), null, null, ""));
        }
        // Every current note of the book is sent, as a snapshot taken by getNotes().
        entry.setAnnotations(annotations.toArray(new app.cloud.books.NoteAnnotation[0]));
        new app.cloud.books.NoteSyncer(cacheStore.getOrderService(), new SyncObserverImpl(this, anchor))
                .sync(entry, getLocalId());
    }

    /** The cloud's notes were of another record of the book: its readers hear it changed, to open it again at the anchor. */
    public void reopenAt(app.pdf.layout.page.Anchor anchor) {
        cacheStore.notifyChange(this, 0);
    }

    /** The book's notes changed: its listeners hear it. */
    public void onAnnotationsChanged() {
        cacheStore.notifyChange(this, 0);
    }

    /**
     * The cloud's note as a note of the book's format (a bookmark or a comment, at the cloud's points),
     * kept as one of the merged notes that the book takes next ({@link #postCallback}).
     */
    public static Note buildNote(BookItem owner, BookType format, app.cloud.books.NoteAnnotation annotation) {
        // A cloud order record becomes a bookmark, any other annotation a comment. The create and
        // modify times must be present, since both are read without a null check.
        Note note = Note.create(annotation instanceof app.cloud.books.OrderRecord ? AnnotationType.BOOKMARK
                : AnnotationType.COMMENT, annotation.getCloudId());
        note.load(format, "");
        // The cloud points are taken only when both are present. Otherwise the note keeps the
        // points from load().
        if (annotation.getStartPos() != null && annotation.getEndPos() != null) {
            note.setStartPoint(pointOf(format, annotation.getStartPos(), note.getStartPoint()));
            note.setEndPoint(pointOf(format, annotation.getEndPos(), note.getEndPoint()));
        }
        note.setContent(annotation.getSample());
        note.setCreatedAt(annotation.getCreateTime().getTime());
        note.setUpdatedAt(annotation.getModifyTime().getTime());
        // This records the note on the owner as well as returning it. postCallback() takes it from
        // there later.
        owner.mergedNotes.add(note);
        return note;
    }

    private static app.pdf.layout.page.Anchor pointOf(BookType format, app.cloud.books.PointLong point, app.pdf.layout.page.Anchor start) {
        // A format without a case keeps the note's own point.
        switch (format) {
            case PDF:
                return app.pdf.layout.page.PdfContainer.newPosition(point.chapter, point.para, point.atom);
            case SBK:
                return app.render.tiles.TilePageScheduler.createPosition(point.chapter, point.para, point.atom);
            case TXT:
                return app.pdf.render.pagepair.BookProgressModel.positionAt(point.atom);
            case EPUB:
                return app.document.view.spread.EpubDocument.createPosition(point.chapter, point.para, point.atom);
            default:
                return start;
        }
    }

    /**
     * The merged notes become the book's, in place of its own (after its own with keepOwn; with no merged
     * notes it keeps its own), off the main thread; the callback hears the end on the main thread. One
     * taking of notes runs for a book at a time: the next waits for it to end.
     */
    void postCallback(BookItem book, CategoryCallback callback, boolean keepOwn) {
        // Merged notes are taken and cleared under one lock, so each is taken once only. An
        // example: own [a, b] with merged [c] gives [a, b, c] with keepOwn and [c] without. With
        // nothing merged, the array is empty and applyNotes leaves the own notes.
        List<Note> taken = new ArrayList<>();
        synchronized (mergedNotes) {
            if (keepOwn && !mergedNotes.isEmpty()) {
                taken.addAll(book.notes);
            }
            taken.addAll(mergedNotes);
            mergedNotes.clear();
        }
        PendingEntry entry = new PendingEntry(book, taken.toArray(new Note[0]), callback);
        boolean waits;
        // Adding the entry and checking the running map happen under the same lock. Two posts for
        // the same book cannot both start.
        synchronized (pendingEntries) {
            pendingEntries.add(entry);
            waits = pendingById.containsKey(book.getId());
            if (!waits) {
                pendingById.put(book.getId(), entry);
            }
        }
        // The task starts outside the lock.
        if (!waits) {
            entry.start(this);
        }
    }

    /** The notes taken by the book that waits for the one before to end, or runs. */
    final List<PendingEntry> pendingEntries = Collections.synchronizedList(new ArrayList<PendingEntry>());
    /** The taking of notes that runs, by its book's id. */
    final java.util.Map<Long, PendingEntry> pendingById = new java.util.concurrent.ConcurrentHashMap<>();

    /** A taking of notes by a book, and who hears its end. */
    static class PendingEntry {
        final BookItem item;
        final Note[] notes;
        final CategoryCallback callback;

        PendingEntry(BookItem item, Note[] notes, CategoryCallback callback) {
            this.item = item;
            this.notes = notes;
            this.callback = callback;
        }

        void start(BookItem owner) {
            new CategoryTask(owner, item, notes, new RemovingCallback(owner, this, item)).execute();
        }

        void onSuccess() {
            callback.onSuccess();
        }

        void onFailure() {
            callback.onFailure();
        }

        void onCancel() {
            callback.onCancel();
        }
    }

    /** A taking of notes by the book ended: the next that waits for the book runs. */
    void finishRemoval(BookItem owner, BookItem book) {
        // The first entry in the list with the same book id is marked as running. It is started
        // after the lock is released.
        PendingEntry next = null;
        synchronized (owner.pendingEntries) {
            for (PendingEntry entry : owner.pendingEntries) {
                if (entry.item.getId() == book.getId()) {
                    next = entry;
                    owner.pendingById.put(book.getId(), entry);
                    break;
                }
            }
        }
        if (next != null) {
            next.start(owner);
        }
    }

    /** Readies the book to take the notes in place of its own: it may while it is on the shelf. */
    static void applyNotes(BookItem owner, BookItem book, Note[] notes, CategoryCallback callback) {
        // A book no longer in the store gets a failure, and its notes stay untouched.
        if (owner.cacheStore.exists(book.getId())) {
            if (notes.length > 0) {
                // The notes are cleared only when there is something to take. An empty taking
                // leaves the book's own notes.
                book.notes.clear();
            }
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    // ---- the book's download, as the comics' reading menu shows it ----

    /** Whether the book has content to fetch from the store (a store book). */
    public boolean isDownloadable() {
        return isOnlineBook();
    }

    /** Whether fetching is held back: the book's DRM licence has run out. */
    public boolean isDownloadBlocked() {
        // A book without a licence is never blocked; only a non-empty licence that is no longer
        // valid blocks.
        return !getDrmStatus().isEmpty() && !getDrmStatus().isValid();
    }

    /** The download centre's task of the book (the task's key is the book's id); null without one. */
    private app.download.task2.DownloadTask2 findDownloadTask() {
        app.reader.domain.personal.downloads.DownloadTaskManager centre =
                app.reader.domain.personal.downloads.DownloadTaskManager.getInstance();
        // The download centre may not exist yet, and then the book has no task.
        return centre == null ? null : centre.findTaskByKey(getBookId());
    }

    public boolean hasDownloadTask() {
        return findDownloadTask() != null;
    }

    public boolean isDownloadPaused() {
        app.download.task2.DownloadTask2 task = findDownloadTask();
        // A task that is queued counts as paused.
        return task != null && task.isQueued();
    }

    public boolean isDownloadFailed() {
        app.download.task2.DownloadTask2 task = findDownloadTask();
        return task != null && task.isFailed();
    }

    /** Whether the cloud names a newer revision than the one the book has. */
    public boolean isUpdateAvailable() {
        String pending = getPendingRevision();
        return pending != null && !pending.isEmpty() && !pending.equals(getRevision());
    }

    /** {@link #getBookContext()} under the comics menu's name. */
    public app.book.model.BookContext getBookState() {
        return getBookContext();
    }

    /** {@link #getComicMode()} under the comics menu's name. */
    public ComicMode getBookLayout() {
        return getComicMode();
    }
}
