/*
 * Tracks how many cloud annotations (notes and ideas) the signed-in account has, keeps a per-book
 * list of them in a LocalNoteStore opened for that account's uuid, and tells registered
 * NoteCountListeners when the totals change. An AccountListener drives the lifecycle: the first
 * half of a login takes a new account snapshot and recovers its store, the second half calls
 * refresh, and logoff destroys the old store and resets the count to zero. queryCloud refreshes
 * cloud books and the book registry first, then loads either cached notes followed by the server
 * list, or the server list alone. Each background step captures the current AccountSnapshot and
 * drops its result with an error if the account changed before it finished. The updateIdeaCount
 * and updateNoteCount methods adjust one book's entry, the stored total and the in-memory count by
 * the same difference.
 */
package app.cloud.books;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

import app.core.common.AsyncTaskRunner;
import app.privacy.ReaderUtils;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.reader.core.common.task.callback.CommentCallback;
import app.cache.db.CacheModels;
import app.book.model.AbstractBookState;
import app.login.core.Account2;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.login.core.AccountTask;
import app.api.book.ApiConstants;
import app.api.book.BookInfo;
import app.api.book.BookListResponse;
import app.api.book.FetchBookListTask;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class CloudNoteManager implements PlaybackControl {
    /**
     * Filled by init and read by getInstance, which casts whatever the holder returns to
     * CloudNoteManager.
     */
    private static final SingletonHolder sHolder = new SingletonHolder();

    /**
     * Last known total for the current account; set from query and sync results, shifted by each
     * incremental update, and reset to 0 on logoff.
     */
    long noteCount = 0;
    private final LinkedList<NoteCountListener> listeners = new LinkedList<>();
    private final AccountManager accountManager;
    private final AccountListener accountListener;
    /**
     * Account the manager currently works for; background tasks keep their own copy and compare it
     * to this field on completion, so results for an account that has since logged off or switched
     * are discarded.
     */
    AccountSnapshot account;

    /**
     * The per-book callback receives the entry whose counts changed; the general callback fires
     * after noteCount has been updated.
     */
    public interface NoteCountListener {
        void onBookCloudAnnotationCountChanged(BookNote bookNote);

        void onCloudAnnotationCountChanged();
    }

    /**
     * Lets the cache store BookNote items keyed by book uuid, and a ReadingNoteInfo as the
     * store-wide info record.
     */
    static class BookNoteSerializer extends CacheModels.ModelSerializer {
        @Override
        public String getUniqueId(Object obj) {
            return bookUuidOf((BookNote) obj);
        }

        @Override
        public Object deserializeItemFromJson(String str, Object obj) {
            return itemFromJson(str, (JSONObject) obj);
        }

        @Override
        public Object deserializeInfoFromJson(JSONObject jSONObject) {
            return infoFromJson(jSONObject);
        }

        @Override
        public Object serializeItemToJson(Object obj, Object obj2) {
            return itemToJson((BookNote) obj, (JSONObject) obj2);
        }

        @Override
        public JSONObject serializeInfoToJson(Object obj) {
            return infoToJson((ReadingNoteInfo) obj);
        }

        public String bookUuidOf(BookNote bookNote) {
            return bookNote.getBookUuid();
        }

        public JSONObject itemToJson(BookNote bookNote, JSONObject jSONObject) {
            // A null note is written as an empty JSON object.
            return bookNote == null ? new JSONObject() : bookNote.convertToJson();
        }

        public JSONObject infoToJson(ReadingNoteInfo readingNoteInfo) {
            return ReaderUtils.toJsonObject(readingNoteInfo);
        }

        public BookNote itemFromJson(String str, JSONObject jSONObject) {
            if (jSONObject == null) {
                return null;
            }
            // Two stored layouts are read: the new one is recognised by BookNote.isNewFormat,
            // anything else goes through generic JSON-to-object mapping of the whole object.
            if (BookNote.isNewFormat(jSONObject)) {
                return BookNote.fromNewFormat(jSONObject);
            }
            String jSONObject2 = jSONObject.toString();
            return (BookNote) ReaderUtils.fromJsonString(jSONObject2, BookNote.class);
        }

        public ReadingNoteInfo infoFromJson(JSONObject jSONObject) {
            return (ReadingNoteInfo) ReaderUtils.fromJson2(jSONObject, new ReadingNoteInfo(), ReadingNoteInfo.class);
        }
    }

    public interface QueryCallback {
        void onError(String str);

        void onResult(BookNote[] bookNoteArr, boolean z);
    }

    /**
     * Store-wide record: time of the last full server refresh, the annotation total (-1 means it
     * must be recounted), and the account it belongs to, which LocalNoteStore.getReadingInfo fills
     * in when empty.
     */
    static class ReadingNoteInfo implements Serializable {
        public long mLatestFullRefreshTime;
        public long mReadingNoteCount;
        public String mAccountUuid = null;
        public String mAccountName = null;

        private ReadingNoteInfo() {
        }
    }

    /**
     * The listener is only registered when the app runs its pre-ready runnables, so account events
     * before that point are not seen; the initial snapshot comes from the global AccountManager
     * instance.
     */
    private CloudNoteManager(AccountManager accountManager) {
        this.accountListener = new AccountListener() {
            @Override
            public void onAccountDetailChanged(Account2 account2) {
            }

            @Override
            public void onAccountLoginedBottomHalf(Account2 account2) {
                refresh();
            }

            @Override
            public void onAccountLoginedTopHalf(Account2 account2) {
                // The snapshot is replaced before the store is recovered, so the bottom-half
                // refresh later works on the new account's store.
                account = new AccountSnapshot(account2);
                LocalNoteStore localNoteStore = new LocalNoteStore(account);
                localNoteStore.recover();
            }

            @Override
            public void onAccountLogoff(Account2 account2) {
                // The old snapshot is captured before account is reset, so the session destroys
                // the logged-off account's store; the reset to EMPTY, the zero count and the
                // notification happen at once, without waiting for that session.
                final AccountSnapshot snapshot = account;
                new SessionTask(ApiConstants.baseUrl) {
                    @Override
                    protected void onSessionTry() throws Exception {
                        LocalNoteStore localNoteStore = new LocalNoteStore(snapshot);
                        localNoteStore.destroy();
                    }

                    @Override
                    protected void onSessionSucceeded() {
                    }

                    @Override
                    protected void onSessionFailed() {
                    }
                }.open();
                account = AccountSnapshot.EMPTY;
                noteCount = 0L;
                notifyCountChanged();
            }
        };
        this.accountManager = accountManager;
        this.account = new AccountSnapshot(AccountManager.getInstance().getAccount());
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                accountManager.addListener(accountListener);
            }
        });
    }

    /**
     * Listeners are called in registration order and must not add or remove listeners from inside
     * the callback, since the LinkedList iterator would then throw
     * ConcurrentModificationException.
     */
    final void notifyCountChanged() {
        Iterator<NoteCountListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onCloudAnnotationCountChanged();
        }
    }

    public static CloudNoteManager getInstance() {
        return (CloudNoteManager) sHolder.get();
    }

    private void notifyBookCountChanged(BookNote bookNote) {
        Iterator<NoteCountListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onBookCloudAnnotationCountChanged(bookNote);
        }
    }

    /**
     * Replaces any manager already held; getInstance returns this one from then on.
     */
    public static void init(AccountManager accountManager) {
        sHolder.set(new CloudNoteManager(accountManager));
    }

    /**
     * Server-only query with both callbacks empty; its effects are the rewritten store, the new
     * noteCount and the listener notifications made by fetchBookNotes.
     */
    public void refresh() {
        queryCloud(false, false, new QueryCallback() {
            @Override
            public void onResult(BookNote[] bookNoteArr, boolean z) {
            }

            @Override
            public void onError(String str) {
            }
        });
    }

    /**
     * z forces the query even without an enabled account, and z2 chooses whether cached notes are
     * delivered before the server list. Cloud books and the book registry are refreshed first so
     * fillBookInfo can find titles and covers afterwards. Example: z false and no account means
     * onError("") at once, with no network work.
     */
    public void queryCloud(final boolean z, final boolean z2, final QueryCallback queryCallback) {
        Account2 account2 = this.accountManager.getAccount();
        if (z || account2 != null && account2.isEnabled()) {
            CloudBookManager.getInstance().refreshCloudBooks(new CommentCallback<Void>() {
                @Override
                public void onSuccess(Void r2) {
                    BookRegistry.getInstance().refreshRegistry(new CommentCallback<Void>() {
                        @Override
                        public void onSuccess(Void r4) {
                            if (z2) {
                                queryAccountNotes(z, queryCallback);
                            } else {
                                fetchBookNotes(z, queryCallback);
                            }
                        }

                        @Override
                        public void onError(int i, String str) {
                            queryCallback.onError("");
                        }
                    });
                }

                @Override
                public void onError(int i, String str) {
                    queryCallback.onError("");
                }
            });
        } else {
            queryCallback.onError("");
        }
    }

    // Delivers the locally cached notes first, then fetches the server list.
    private void queryAccountNotes(final boolean z, final QueryCallback queryCallback) {
        // The callback can get two results: onResult(cached, true) from this method, then
        // onResult(serverList, false) or onError from fetchBookNotes. When the query is not forced
        // and nobody is logged in, only onError("") is sent.
        if (z || this.accountManager.isLoggedIn()) {
            this.accountManager.queryAccount(new AccountManager.AccountManagerListener() {
                @Override
                public void onQueryAccountError(Account2 account2, String str) {
                    queryCallback.onError(str);
                }

                @Override
                public void onQueryAccountOk(Account2 account2) {
                    // The fresh account query replaces the shared snapshot, and this copy is what
                    // the session compares against when it finishes.
                    account = new AccountSnapshot(account2);
                    final AccountSnapshot snapshot = account;
                    new SessionTask(ApiConstants.baseUrl) {
                        BookNote[] notes = new BookNote[0];
                        private long total = 0;

                        @Override
                        protected void onSessionTry() throws Exception {
                            LocalNoteStore localNoteStore = new LocalNoteStore(snapshot);
                            localNoteStore.migrateVersion();
                            // Store reads and the version migration run inside the session, and
                            // only the sorted cache and the stored total are carried back.
                            notes = loadSortedItems(localNoteStore);
                            total = localNoteStore.getReadingInfo().mReadingNoteCount;
                        }

                        @Override
                        protected void onSessionSucceeded() {
                            if (!snapshot.isSameAccount(account)) {
                                queryCallback.onError("");
                                return;
                            }
                            // The stored total may still be -1 if it was marked for recount and no
                            // sync ran, and that value is published as is.
                            noteCount = total;
                            notifyCountChanged();
                            fillBookInfo(notes);
                            queryCallback.onResult(notes, true);
                            // The server fetch starts only after the cached list was delivered,
                            // which gives the cached-then-fresh order described above.
                            fetchBookNotes(z, queryCallback);
                        }

                        @Override
                        protected void onSessionFailed() {
                            if (!snapshot.isSameAccount(account)) {
                                queryCallback.onError("");
                                return;
                            }
                            queryCallback.onError("");
                        }
                    }.open();
                }
            });
        } else {
            queryCallback.onError("");
        }
    }

    /**
     * Fetches the account's full book list from the server, rewrites the local store and total
     * from it, and reports the list with the second argument false.
     */
    private void fetchBookNotes(final boolean z, final QueryCallback queryCallback) {
        this.accountManager.queryAccount(new AccountManager.AccountManagerListener() {
            @Override
            public void onQueryAccountError(Account2 account2, String str) {
                queryCallback.onError(str);
            }

            @Override
            public void onQueryAccountOk(Account2 account2) {
                account = new AccountSnapshot(account2);
                final AccountSnapshot snapshot = account;
                AccountTask accountTask = new AccountTask(snapshot.uuid, ApiConstants.baseUrl) {
                    BookNote[] books = new BookNote[0];
                    // Starts at -1 but is copied into noteCount only after a status 0 result,
                    // where it has been set from the recount.
                    private long total = -1;
                    private ValueHolder result = null;

                    @Override
                    public boolean needsRetry() {
                        // A retry is requested only when the fetch returned status 1 and the
                        // caller forced the query.
                        return result.statusCode == 1 && z;
                    }

                    @Override
                    public void runTask() throws Exception {
                        LocalNoteStore localNoteStore = new LocalNoteStore(snapshot);
                        localNoteStore.migrateVersion();
                        ReadingNoteInfo readingInfo = localNoteStore.getReadingInfo();
                        // The fetch runs inside runTask and its ValueHolder is kept for needsRetry
                        // and onComplete.
                        this.result = new FetchBookListTask(this, snapshot).execute();
                        LinkedList linkedList = new LinkedList();
                        // Only a status 0 result touches the store; any other status leaves the
                        // cache as it was and onComplete reports an error.
                        if (this.result.statusCode == 0) {
                            for (BookInfo bookInfo : ((BookListResponse) this.result.value).mBookInfos) {
                                // Each server entry is paired with the current state of its book.
                                linkedList.add(new BookNote(bookInfo, AbstractBookState.getBookState(bookInfo.mBookUuid)));
                            }
                            this.books = (BookNote[]) linkedList.toArray(new BookNote[0]);
                            Arrays.sort(this.books, new LastDateComparator());
                            // The newest-first list is written as the new cache contents.
                            localNoteStore.replaceWithItems(this.books);
                            readingInfo.mLatestFullRefreshTime = System.currentTimeMillis();
                            // The total is rebuilt from scratch, which also clears a -1 recount
                            // marker; for example books with 2, 0 and 5 annotations give 7.
                            readingInfo.mReadingNoteCount = 0;
                            for (int i = 0; i < this.books.length; i++) {
                                BookNote bookNote = this.books[i];
                                ReadingNoteInfo readingNoteInfo = readingInfo;
                                readingNoteInfo.mReadingNoteCount += (long) bookNote.getAnnotationCount();
                            }
                            localNoteStore.updateInfo(readingInfo);
                            this.total = readingInfo.mReadingNoteCount;
                        }
                    }

                    @Override
                    public void onComplete() {
                        // An account change is checked before the status, so a stale result is
                        // always dropped even if it succeeded.
                        if (!snapshot.isSameAccount(account)) {
                            queryCallback.onError("");
                        } else if (this.result.statusCode != 0) {
                            queryCallback.onError("");
                        } else {
                            noteCount = this.total;
                            notifyCountChanged();
                            fillBookInfo(this.books);
                            queryCallback.onResult(this.books, false);
                        }
                    }

                    @Override
                    public void onError(String str) {
                        if (!snapshot.isSameAccount(account)) {
                            queryCallback.onError("");
                        } else {
                            queryCallback.onError(str);
                        }
                    }
                };
                accountTask.open();
            }
        });
    }

    /**
     * Newest last date first, per LastDateComparator.
     */
    private BookNote[] loadSortedItems(LocalNoteStore localNoteStore) {
        Collection<BookNote> queryItems = localNoteStore.queryItems();
        BookNote[] bookNoteArr = (BookNote[]) queryItems.toArray(new BookNote[0]);
        Arrays.sort(bookNoteArr, new LastDateComparator());
        return bookNoteArr;
    }

    /**
     * Only notes that pass isDuokanBookNote and have no book name are filled; the cloud book entry
     * is used before the registry entry, and a note found in neither stays unchanged.
     */
    private void fillBookInfo(BookNote... bookNoteArr) {
        for (BookNote bookNote : bookNoteArr) {
            if (bookNote.isDuokanBookNote() && TextUtils.isEmpty(bookNote.getBookName())) {
                BookRef book = CloudBookManager.getInstance().getBook(bookNote.getBookUuid());
                PageRef book2 = BookRegistry.getInstance().getBook(bookNote.getBookUuid());
                if (book != null) {
                    bookNote.setTitle(book.getTitle());
                    bookNote.setBookEditor(book.getEditorLine());
                    bookNote.setBookAuthor(book.getAuthorLine());
                    bookNote.setBookCoverUrl(book.getCoverUri());
                } else if (book2 != null) {
                    bookNote.setTitle(book2.getTitle());
                    bookNote.setBookEditor(book2.getEditorLine());
                    bookNote.setBookAuthor(book2.getAuthorLine());
                    bookNote.setBookCoverUrl(book2.getCoverUri());
                }
            }
        }
    }

    public long getNoteCount() {
        return this.noteCount;
    }

    /**
     * str is the book uuid used as the store key and i the new idea count; the difference is
     * applied everywhere. Example: stored 3, new 1 gives -2, so the stored total and noteCount
     * both drop by 2. A book whose annotation count reaches 0 is removed from the store, and an
     * unknown uuid changes nothing and notifies no one. The store is read and written on the
     * calling thread.
     */
    public void updateIdeaCount(String str, int i) {
        LocalNoteStore localNoteStore = new LocalNoteStore(this.account);
        localNoteStore.migrateVersion();
        BookNote bookNote = (BookNote) localNoteStore.queryItem(str);
        if (bookNote != null) {
            int ideaCount = i - bookNote.getIdeaCount();
            bookNote.setIdeaCount(i);
            bookNote.setLastDate(new Date());
            fillBookInfo(bookNote);
            if (bookNote.getAnnotationCount() == 0) {
                localNoteStore.deleteItemWithKey(str);
            } else {
                localNoteStore.updateItem(bookNote);
            }
            ReadingNoteInfo readingInfo = localNoteStore.getReadingInfo();
            // A -1 total is left as it is so the next sync recounts it instead of adding a
            // difference to the marker.
            if (readingInfo.mReadingNoteCount >= 0) {
                readingInfo.mReadingNoteCount += (long) ideaCount;
                localNoteStore.updateInfo(readingInfo);
            }
            // The in-memory count moves even when the stored total is marked for recount.
            this.noteCount += (long) ideaCount;
            notifyCountChanged();
            notifyBookCountChanged(bookNote);
        }
    }

    /**
     * Same steps as updateIdeaCount, applied to the note count: the difference between the new and
     * stored value moves the stored total and noteCount.
     */
    public void updateNoteCount(String str, int i) {
        LocalNoteStore localNoteStore = new LocalNoteStore(this.account);
        localNoteStore.migrateVersion();
        BookNote bookNote = (BookNote) localNoteStore.queryItem(str);
        if (bookNote != null) {
            int noteCount2 = i - bookNote.getNoteCount();
            bookNote.setNoteCount(i);
            bookNote.setLastDate(new Date());
            fillBookInfo(bookNote);
            if (bookNote.getAnnotationCount() == 0) {
                localNoteStore.deleteItemWithKey(str);
            } else {
                localNoteStore.updateItem(bookNote);
            }
            ReadingNoteInfo readingInfo = localNoteStore.getReadingInfo();
            if (readingInfo.mReadingNoteCount >= 0) {
                readingInfo.mReadingNoteCount += (long) noteCount2;
                localNoteStore.updateInfo(readingInfo);
            }
            this.noteCount += (long) noteCount2;
            notifyCountChanged();
            notifyBookCountChanged(bookNote);
        }
    }

    public void addListener(NoteCountListener noteCountListener) {
        // Null and already registered listeners are ignored, so each listener is called at most
        // once per change.
        if (noteCountListener != null && !this.listeners.contains(noteCountListener)) {
            this.listeners.add(noteCountListener);
        }
    }

    public void removeListener(NoteCountListener noteCountListener) {
        if (noteCountListener != null) {
            this.listeners.remove(noteCountListener);
        }
    }

    /**
     * With no account the callback succeeds at once and noteCount is left alone; otherwise the
     * stored total is read in the background, recounted from the cached notes when it is -1, and
     * published on completion.
     */
    public void syncReadingNoteCount(final CommentCallback<Void> commentCallback) {
        if (this.account.isEmpty()) {
            commentCallback.onSuccess(null);
            return;
        }
        final AccountSnapshot snapshot = this.account;
        AsyncTaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            private long count = 0;

            @Override
            protected Void doInBackground(Void... voidArr) {
                LocalNoteStore localNoteStore = new LocalNoteStore(snapshot);
                localNoteStore.migrateVersion();
                ReadingNoteInfo readingInfo = localNoteStore.getReadingInfo();
                this.count = readingInfo.mReadingNoteCount;
                // -1 marks a stale total that has to be recounted from the stored notes.
                if (this.count == -1) {
                    this.count = 0;
                    BookNote[] loadSortedItems = loadSortedItems(localNoteStore);
                    for (int i = 0; i < loadSortedItems.length; i++) {
                        this.count += (long) loadSortedItems[i].getAnnotationCount();
                    }
                    readingInfo.mReadingNoteCount = this.count;
                    localNoteStore.updateInfo(readingInfo);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void r4) {
                super.onPostExecute(r4);
                // When the account changed during the background work, onError(-1, "") is sent and
                // noteCount is not updated.
                if (!snapshot.isSameAccount(account)) {
                    commentCallback.onError(-1, "");
                    return;
                }
                noteCount = this.count;
                notifyCountChanged();
                commentCallback.onSuccess(null);
            }
        }, new Void[0]);
    }
}
