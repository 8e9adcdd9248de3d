/*
 * Keeps the signed-in account's cloud shelf in an in-memory BookCache backed by a per-account
 * local database, and syncs it with the store server. refreshCloudBooks loads core properties from
 * the database once, refreshGiftBooks then loads full rows, and loadGiftBooks pages through the
 * server's purchased list, writes it to the database and swaps in a new cache. The hide, unhide,
 * add, gift and redeem operations each run refreshCloudBooks first, then run a background task. If
 * the account is unchanged when that task ends, they update the cache and notify listeners. Login
 * and logoff events replace the cache, so books from another account are dropped.
 */
package app.cloud.books;

import android.content.Context;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.http.RequestOptions;
import app.http.ResponseException;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.cache.db.BaseCache;
import app.cache.db.CacheModels;
import app.main.core.common.db.DatabaseConfig;
import app.main.core.common.async.callback.Callback;
import app.main.core.common.async.callback.CallbackQueue;
import app.main.core.common.async.callback.DefaultCallbacks;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.login.core.AccountTask;
import app.reader.core.store.api.BookDetail;
import app.api.book.PurchaseType;
import app.reader.core.store.api.PageHit;
import app.api.book.PurchasedBook;
import app.api.book.OrderMessage;
import app.api.book.StoreApiClient;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.reader.common.util.UiThread;

/**
 * 管理云书架（购买、赠送与隐藏的书籍）
 *
 * 书籍先从本地数据库加载到缓存，再与服务端同步
 */
public class CloudBookManager implements PlaybackControl {
    /**
     * Holds the instance stored by init, and getInstance returns whatever was last stored, so init
     * has to run before the manager is used.
     */
    private static final SingletonHolder sInstance = new SingletonHolder();

    /**
     * Book store for one account snapshot. Every caller in this class calls upgrade on a fresh
     * instance before reading or writing rows.
     */
    static class BookDatabase extends AbstractBookDatabase {
        public BookDatabase(AccountSnapshot account) {
            super(account, Strings.getString(""));
        }

        public void upgrade() {
            upgradeVersion(12);
        }
    }

    /**
     * Converts books and sync info to and from their stored forms: full rows as JSON strings, sync
     * info as a JSON object, and a shorter core-properties JSON used by the fast shelf load. The
     * Object-typed overrides only cast their arguments and forward them to the typed methods.
     */
    private static class BookSerializer extends CacheModels.ModelSerializer {
        public String getBookUuidOf(BookRef bookRef) {
            return bookRef.getBookUuid();
        }

        public String serializeItem(BookRef bookRef, String id) {
            return ReaderUtils.toJsonString(bookRef);
        }

        public JSONObject serializeInfo(SyncInfo syncInfo) {
            return ReaderUtils.toJsonObject(syncInfo);
        }

        public BookRef deserializeItem(String id, String data) {
            return ReaderUtils.fromJsonString(data, BookRef.class);
        }

        public SyncInfo deserializeInfo(JSONObject json) {
            return ReaderUtils.fromJson2(json, new SyncInfo(), SyncInfo.class);
        }

        public String serializeCoreProperties(BookRef bookRef) {
            return new BookRef.CorePropertiesJson(bookRef).toJson().toString();
        }

        /**
         * Empty or malformed text yields null rather than throwing.
         */
        public BookRef deserializeCoreProperties(String id, String data) {
            try {
                if (TextUtils.isEmpty(data)) {
                    return null;
                }
                return new BookRef(new BookRef.CorePropertiesJson(new JSONObject(data)));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Object deserializeCorePropertiesFromJson(String id, Object data) {
            return deserializeCoreProperties(id, (String) data);
        }

        @Override
        public Object deserializeInfoFromJson(JSONObject json) {
            return deserializeInfo(json);
        }

        @Override
        public Object deserializeItemFromJson(String id, Object data) {
            return deserializeItem(id, (String) data);
        }

        @Override
        public String getUniqueId(Object item) {
            return getBookUuidOf((BookRef) item);
        }

        @Override
        public JSONObject serializeInfoToJson(Object info) {
            return serializeInfo((SyncInfo) info);
        }

        @Override
        public Object serializeItemCorePropertiesToJson(Object item) {
            return serializeCoreProperties((BookRef) item);
        }

        @Override
        public Object serializeItemToJson(Object item, Object id) {
            return serializeItem((BookRef) item, (String) id);
        }
    }

    /**
     * Per-account sync bookkeeping stored beside the rows. mLatestFullRefreshTime is written from
     * System.currentTimeMillis, in milliseconds, while mLatestPurchaseTime is one past a book's
     * update time in seconds. loadGiftBooks divides the former by 1000 before comparing the two.
     */
    static class SyncInfo implements Serializable {
        public String mAccountUuid = null;
        public String mAccountName = null;
        public long mLatestFullRefreshTime = 0;
        public long mLatestPurchaseTime = 0;

        private SyncInfo() {
        }
    }

    /**
     * 云书架变化监听器
     */
    public interface CloudBooksListener {
        /**
         * 局部更新回调
         * @param bookUuids 隐藏的书籍
         */
        void onCloudBooksHided(final String[] bookUuids);

        /**
         * 书架更新回调
         */
        void onCloudBooksChanged();

        /**
         * 赠送的书籍
         */
        void onGiftBooksPulled();

        /**
         * 新上架书籍回调
         * @param books 新上架的书籍
         */
        void onCloudBooksAdded(final List<BookItem> books);
    }

    /**
     * 书籍缓存
     */
    BookCache cache = new BookCache();
    /**
     * 账号管理器
     */
    private final AccountManager accountService;

    /**
     * 账号信息监听器
     */
    private final AccountListener accountListener;
    /**
     * 云书架监听器
     */
    private final CopyOnWriteArrayList<CloudBooksListener> listeners = new CopyOnWriteArrayList<CloudBooksListener>();

    /**
     * 本地数据库加载回调
     */
    private final CallbackQueue loadQueue = new CallbackQueue();
    /**
     * 完整数据加载回调
     */
    private final CallbackQueue giftQueue = new CallbackQueue();

    /**
     * 数据库任务的请求选项
     */
    static class DatabaseHolder {
        /**
         * Every database task in this class is opened with these options, so they all go to one
         * queue named after this holder class.
         */
        static final RequestOptions options = new RequestOptions.RequestOptionsBuilder().setQueueName(DatabaseHolder.class.getName()).build();

        private DatabaseHolder() {
        }
    }

    /**
     * app context
     */
    private final Context context;

    private CloudBookManager(Context context, AccountManager accountManager) {
        super();
        this.context = context;
        this.accountService = accountManager;
        // Login top half installs an empty, unloaded cache so the next refreshCloudBooks rereads
        // the new account's database, and the bottom half then starts a full server pull. Logoff
        // installs an empty cache already marked loaded and cleared, so later refreshes complete
        // at once instead of opening a database when there is no account.
        this.accountListener = new AccountListener() {
            public void onAccountLoginedBottomHalf(Account2 account) {
                CloudBookManager.this.refreshBooksWithFlags(false, false);
            }

            public void onAccountDetailChanged(Account2 account) {
            }

            public void onAccountLogoff(Account2 account) {
                BookCache tmpCache = new BookCache();
                tmpCache.loaded = true;
                tmpCache.cleared = true;
                CloudBookManager.this.cache = tmpCache;
                CloudBookManager.this.notifyCloudBooksChanged();
            }

            public void onAccountLoginedTopHalf(Account2 account) {
                BookCache tmpCache = new BookCache();
                CloudBookManager.this.cache = tmpCache;
            }
        };
        // The account listener is registered only once the app reports ready, so account events
        // before that point do not reach this manager.
        DkApp.get().runWhenAppReady(new Runnable() {
            public void run() {
                CloudBookManager.this.accountService.addListener(CloudBookManager.this.accountListener);
            }
        });
    }

    /**
     * Called after each cache swap or change. No data is passed, so listeners reread through
     * getShelfBooks or getHiddenBooks.
     */
    final void notifyCloudBooksChanged() {
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onCloudBooksChanged();
        }
    }

    private void notifyGiftBooksPulled() {
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onGiftBooksPulled();
        }
    }

    /**
     * Captures the current account for AccountKind. Tasks compare the snapshot taken at their
     * start against a fresh one at their finish with isSameAccount, and drop their results if the
     * account has changed since.
     */
    static AccountSnapshot createSession() {
        @SuppressWarnings("unchecked") AccountSnapshot account = new AccountSnapshot(AccountManager.getInstance().getAccount(AccountKind.class));
        return account;
    }

    /**
     * 获取书籍
     * @param bookUuid 书籍id
     * @return 书籍
     */
    public BookRef getBook(final String bookUuid) {
        // Reads only the in-memory cache, so it returns null until refreshCloudBooks has loaded
        // the book, and the book may hold only core properties.
        return cache.getBookByUuid(bookUuid);
    }

    public static CloudBookManager getInstance() {
        return (CloudBookManager) sInstance.get();
    }

    /**
     * 如果书籍已被隐藏，则取消隐藏
     * @param bookUuid 书籍id
     */
    public void unhideBook(final String bookUuid) {
        // Nothing is sent without an account, or when the cache does not show the book as hidden,
        // which includes a book that is not cached at all.
        if (!this.accountService.hasAccount(AccountKind.class)) {
            return;
        }
        if (!this.cache.isBookHidden(bookUuid)) {
            return;
        }
        this.unhideBookWithCallback(bookUuid, DefaultCallbacks.noOp);
    }

    /**
     * Must run before getInstance; each call replaces the stored instance.
     */
    public static void init(Context context, AccountManager accountManager) {
        CloudBookManager.sInstance.set(new CloudBookManager(context, accountManager));
    }

    /**
     * 取消隐藏某本书
     * @param bookUuid 书籍id
     * @param callback 回调
     */
    private void unhideBookWithCallback(final String bookUuid, final Callback callback) {
        // Confirms the account, makes sure the cache is loaded, then sends the request and, on
        // status 0, clears the hidden flag on the local row. The cache is updated and listeners
        // are told only if that row exists locally, but the callback succeeds either way.
        this.accountService.queryAccount(AccountKind.class, new AccountManager.AccountManagerAdapter() {
            public void onQueryAccountOk(Account2 account) {
                CloudBookManager.this.refreshCloudBooks(new Callback<Void>() {
                    public void onFailed(int error, String reason) {
                        callback.onFailed(error, reason);
                    }

                    public void onSucceeded(Void resp) {
                        final AccountSnapshot snapshot = CloudBookManager.createSession();
                        new AccountTask(snapshot.uuid, DatabaseHolder.options) {
                            private ValueHolder result = null;
                            private BookRef hiddenBook = null;

                            public void runTask() throws Exception {
                                final StoreApiClient account = new StoreApiClient(this, snapshot);
                                // Same signed request as hideBooks, but with false instead of true
                                // as the first argument and a single uuid.
                                result = account.signedRequest(false, new String[]{bookUuid});
                                if (result.statusCode == 0) {
                                    BookDatabase db = new BookDatabase(snapshot);
                                    db.upgrade();
                                    BookRef bookRef = (BookRef)db.queryItem(bookUuid);
                                    if (bookRef != null) {
                                        bookRef.setHidden(false);
                                        db.updateItem(bookRef);
                                        hiddenBook = bookRef;
                                    }
                                }
                            }

                            public void onError(String reason) {
                                // If the account switched while the task ran, the failure is
                                // reported as -1 without the old account's reason.
                                if (!snapshot.isSameAccount(CloudBookManager.createSession())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }
                                callback.onFailed(-1, reason);
                            }

                            public void onComplete() {
                                if (!snapshot.isSameAccount(CloudBookManager.createSession())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }
                                if (result.statusCode != 0) {
                                    callback.onFailed(result.statusCode, result.reason);
                                } else {
                                    if (hiddenBook != null) {
                                        cache.putBook(hiddenBook);
                                        notifyCloudBooksChanged();
                                    }
                                    callback.onSucceeded(null);
                                }
                            }

                            // Asks the task to retry only for statuses 1001, 1002 and 1003.
                            public boolean needsRetry() {
                                return result.statusCode == 1001 || result.statusCode == 1002 || result.statusCode == 1003;
                            }
                        }.open();
                    }
                });
            }

            public void onQueryAccountError(Account2 account, String error) {
                callback.onFailed(-1, error);
            }
        });
    }

    /**
     * 添加书籍
     * @param bookUuid 书籍id
     * @param callback 添加回调
     */
    public void addBook(final String bookUuid, final Callback callback) {
        if (!this.accountService.hasAccount(AccountKind.class)) {
            callback.onFailed(-1, "");
        }
        this.accountService.queryAccount(AccountKind.class, new AccountManager.AccountManagerAdapter() {
            public void onQueryAccountOk(Account2 account) {
                CloudBookManager.this.refreshCloudBooks(new Callback<Void>() {
                    public void onFailed(int error, String reason) {
                        callback.onFailed(error, reason);
                    }

                    public void onSucceeded(Void resp) {
                        final AccountSnapshot snapshot = CloudBookManager.createSession();
                        new SessionTask(DatabaseHolder.options) {
                            private BookRef book = null;

                            // A book already in the database is reused unchanged. Otherwise a
                            // placeholder purchase record is built and inserted.
                            protected void onSessionTry() throws Exception {
                                final CloudBookManager.BookDatabase db = new CloudBookManager.BookDatabase(snapshot);
                                db.upgrade();
                                book = (BookRef)db.queryItem(bookUuid);
                                if (book == null) {
                                    PurchasedBook bookData = new PurchasedBook();
                                    bookData.mBookUuid = bookUuid;
                                    // The order uuid reuses the book uuid, and the purchase and
                                    // update times are both the current time in whole seconds. For
                                    // example, 5,000,999 ms becomes 5,000 after the integer
                                    // division.
                                    bookData.mOrderUuid = bookUuid;
                                    bookData.setPurchaseTimeInSeconds(System.currentTimeMillis() / 1000L);
                                    bookData.mUpdateTime = bookData.getPurchaseTimeInSeconds();
                                    bookData.mAd = false;
                                    bookData.mType = PurchaseType.NORMAL;
                                    // Store details fill in the title, cover, authors and editors.
                                    // Any failure while fetching or reading them leaves empty
                                    // strings and empty arrays instead, so the insert still
                                    // happens.
                                    try {
                                        PageHit client = new PageHit(this, null);
                                        ValueHolder valueHolder = client.fetchBookWithFlag(bookUuid, false);
                                        bookData.mTitle = ((BookDetail) valueHolder.value).mBookInfo.mTitle;
                                        bookData.mCoverUri = ((BookDetail) valueHolder.value).mBookInfo.mCoverUri;
                                        bookData.mAuthors = ((BookDetail) valueHolder.value).mBookInfo.mAuthors;
                                        bookData.mEditors = ((BookDetail) valueHolder.value).mBookInfo.mEditors;
                                    } catch (Throwable e) {
                                        bookData.mTitle = "";
                                        bookData.mCoverUri = "";
                                        bookData.mAuthors = new String[0];
                                        bookData.mEditors = new String[0];
                                    }
                                    book = new BookRef(bookData);
                                    db.insertItem(book);
                                }
                            }

                            protected void onSessionFailed() {
                                callback.onFailed(-1, "");
                            }

                            @Override
                            protected boolean onSessionException(Exception e, int attemptIndex) {
                                // Logs the failure with the book uuid, then leaves the retry
                                // decision to SessionTask.
                                Logger.getInstance().log(LogLevel.ERROR, Strings.getString(""), String.format(Strings.getString(""), bookUuid), e);
                                return super.onSessionException(e, attemptIndex);
                            }

                            // A changed account fails the callback. Otherwise the book, new or
                            // existing, goes into the cache and listeners are told.
                            protected void onSessionSucceeded() {
                                if (!snapshot.isSameAccount(CloudBookManager.createSession())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }
                                if (book != null) {
                                    cache.putBook(book);
                                    notifyCloudBooksChanged();
                                }
                                callback.onSucceeded(null);
                            }
                        }.open();
                    }
                });
            }

            public void onQueryAccountError(Account2 account, String error) {
                callback.onFailed(-1, "");
            }
        });
    }

    /**
     * 隐藏书籍
     * @param callback 回调
     * @param bookUuids 按[bookUuid...] 隐藏
     */
    public void hideBooks(final Callback callback, final String... bookUuids) {
        // Works like unhideBookWithCallback, but for several uuids at once: one server request,
        // then each uuid found locally is marked hidden and collected. Uuids missing from the
        // database are skipped.
        this.accountService.queryAccount(AccountKind.class, new AccountManager.AccountManagerAdapter() {
            public void onQueryAccountOk(Account2 account) {
                CloudBookManager.this.refreshCloudBooks(new Callback<Void>() {
                    public void onFailed(int error, String reason) {
                        callback.onFailed(error, reason);
                    }

                    public void onSucceeded(Void resp) {
                        final AccountSnapshot snapshot = CloudBookManager.createSession();
                        new AccountTask(snapshot.uuid, DatabaseHolder.options) {
                            private ValueHolder response = null;
                            private LinkedList<BookRef> hidden = new LinkedList<BookRef>();

                            public void runTask() throws Exception {
                                StoreApiClient client = new StoreApiClient(this, snapshot);
                                response = client.signedRequest(true, bookUuids);
                                if (response.statusCode == 0) {
                                    BookDatabase db = new BookDatabase(snapshot);
                                    db.upgrade();
                                    for (String bookUuid : bookUuids) {
                                        BookRef bookRef = (BookRef)db.queryItem(bookUuid);
                                        if (bookRef != null) {
                                            bookRef.setHidden(true);
                                            db.updateItem(bookRef);
                                            hidden.add(bookRef);
                                        }
                                    }
                                }
                            }

                            public void onError(String reason) {
                                if (!snapshot.isSameAccount(CloudBookManager.createSession())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }
                                callback.onFailed(-1, reason);
                            }

                            public void onComplete() {
                                if (!snapshot.isSameAccount(CloudBookManager.createSession())) {
                                    callback.onFailed(-1, "");
                                    return;
                                }
                                if (response.statusCode != 0) {
                                    callback.onFailed(response.statusCode, response.reason);
                                } else {
                                    // Listeners hear about changes only when at least one local
                                    // row changed, and onCloudBooksHided receives every requested
                                    // uuid, including any not found locally.
                                    if (!hidden.isEmpty()) {
                                        cache.putBooks(hidden);
                                        notifyCloudBooksChanged();
                                        notifyCloudBooksHided(bookUuids);
                                    }
                                    callback.onSucceeded(null);
                                }
                            }

                            public boolean needsRetry() {
                                return response.statusCode == 1001 || response.statusCode == 1002 || response.statusCode == 1003;
                            }
                        }.open();
                    }
                });
            }

            public void onQueryAccountError(Account2 account, String error) {
                callback.onFailed(-1, error);
            }
        });
    }

    /**
     * 标记书籍为已赠送，并更新本地数据库中的来源类型
     * @param book 赠送的书籍
     */
    public void markBookGifted(final BookRef book) {
        // Proceeds only when markGifted on the given object returns true. It then copies that
        // object's source type onto the stored row and the cache. Every failure path, including a
        // changed account, is silently ignored.
        this.accountService.queryAccount(AccountKind.class, new AccountManager.AccountManagerAdapter() {
            public void onQueryAccountOk(Account2 account) {
                if (book.markGifted()) {
                    CloudBookManager.this.refreshCloudBooks(new Callback<Void>() {
                        public void onFailed(int error, String reason) {
                        }

                        public void onSucceeded(Void resp) {
                            final AccountSnapshot snapshot = CloudBookManager.createSession();
                            new SessionTask(DatabaseHolder.options) {
                                private BookRef target = null;

                                protected void onSessionTry() throws Exception {
                                    final CloudBookManager.BookDatabase db = new CloudBookManager.BookDatabase(snapshot);
                                    db.upgrade();
                                    target = (BookRef)db.queryItem(book.getBookUuid());
                                    if (target != null) {
                                        target.setBookSourceType(book.getBookSourceType());
                                        db.updateItem(target);
                                    }
                                }

                                protected void onSessionSucceeded() {
                                    if (!snapshot.isSameAccount(CloudBookManager.createSession())) {
                                        return;
                                    }
                                    if (target != null) {
                                        cache.putBook(target);
                                        notifyGiftBooksPulled();
                                    }
                                }

                                protected void onSessionFailed() {
                                }
                            }.open();
                        }
                    });
                }
            }

            public void onQueryAccountError(Account2 account, String error) {
            }
        });
    }

    /**
     * 添加监听器
     */
    public void addListener(CloudBooksListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Maps each callback to the wrapper listener built for it, so removeListener(callback) can
     * find that wrapper and remove it.
     */
    private final Map<Callback<Void>, CloudBooksListener> callbackListeners = new ConcurrentHashMap<>();

    /** Adds a listener told each time the shelf's cloud books change. */
    public void addListener(final app.main.core.common.async.callback.Callback<Void> callback) {
        // Only onCloudBooksChanged is forwarded to the callback; hide, gift and add events are
        // dropped.
        CloudBooksListener listener = new CloudBooksListener() {
            @Override
            public void onCloudBooksHided(String[] bookUuids) {
            }

            @Override
            public void onCloudBooksChanged() {
                callback.onSucceeded(null);
            }

            @Override
            public void onGiftBooksPulled() {
            }

            @Override
            public void onCloudBooksAdded(List<BookItem> books) {
            }
        };
        callbackListeners.put(callback, listener);
        addListener(listener);
    }

    /** Removes a listener that addListener(callback) added. */
    public void removeListener(Callback<Void> callback) {
        // An unknown callback maps to null, which removeListener(CloudBooksListener) ignores.
        removeListener(callbackListeners.remove(callback));
    }

    /**
     * Delegates with fullRefresh true, which pulls incrementally from the last sync time, and with
     * a no-op callback.
     */
    public void refreshBooks(boolean canAnonymous) {
        this.refreshBooksWithFlags(canAnonymous, true);
    }

    /**
     * 刷新书籍
     * @param gift 为 true 时加载书籍核心属性，否则加载书籍的完整数据
     * @param callback 回调
     */
    public void refreshBooksWithCallback(boolean gift, final Callback callback) {
        // True runs only refreshCloudBooks, the core-properties load. False runs refreshGiftBooks,
        // which also loads full rows after that.
        if (gift) {
            refreshCloudBooks(callback);
            return;
        }
        this.refreshGiftBooks(callback);
    }

    /**
     * Fire-and-forget form of loadGiftBooks; its failures are discarded.
     */
    public void refreshBooksWithFlags(boolean canAnonymous, boolean fullRefresh) {
        this.loadGiftBooks(canAnonymous, fullRefresh, DefaultCallbacks.noOp);
    }

    /**
     * 加载书籍
     * @param canAnonymous 是否允许匿名
     * @param fullRefresh 为 true 时从上次同步的时间开始拉取，否则全量拉取
     * @param callback 加载回调
     */
    public void loadBooks(boolean canAnonymous, boolean fullRefresh, final Callback callback) {
        // Unless anonymous use is allowed, a missing account fails at once. Otherwise it loads
        // full local data through refreshGiftBooks before pulling from the server with
        // loadGiftBooks, passing the same two flags.
        if (!canAnonymous && !this.accountService.hasAccount(AccountKind.class)) {
            callback.onFailed(-1, "");
            return;
        }
        this.accountService.queryAccount(AccountKind.class, new AccountManager.AccountManagerAdapter() {
            public void onQueryAccountOk(Account2 account) {
                CloudBookManager.this.refreshGiftBooks(new Callback<Void>() {
                    public void onSucceeded(Void resp) {
                        CloudBookManager.this.loadGiftBooks(canAnonymous, fullRefresh, callback);
                    }

                    public void onFailed(int error, String reason) {
                        callback.onFailed(error, reason);
                    }
                });
            }

            public void onQueryAccountError(Account2 account, String error) {
                callback.onFailed(-1, "");
            }
        });
    }

    private void notifyCloudBooksHided(final String[] bookUuids) {
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onCloudBooksHided(bookUuids);
        }
    }

    private void notifyCloudBooksAdded(final List<BookItem> bookItems) {
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onCloudBooksAdded(bookItems);
        }
    }

    /**
     * Returns a new list of the cached books that are not hidden, in no particular order.
     */
    public List<BookRef> getShelfBooks() {
        return this.cache.getVisibleBooks();
    }

    /**
     * 获取包含完整数据的书籍，缓存中没有时从本地数据库读取
     * @param bookUuid 书籍id
     */
    public BookRef getFullBook(final String bookUuid) {
        return this.cache.getFullBookInCache(bookUuid);
    }

    /**
     * 从本地数据库加载书籍的完整数据
     * @param callback 回调
     */
    public void refreshGiftBooks(final Callback callback) {
        // Runs on the UI thread, so the giftQueue checks and the read of the cleared flag happen
        // on one thread. A caller that arrives while a load is running only joins the queue and is
        // completed with the others. If the cache is already marked cleared, the queued callbacks
        // complete at once.
        UiThread.post(new Runnable() {
            public void run() {
                if (giftQueue.isBusy()) {
                    giftQueue.add(callback);
                    return;
                }
                giftQueue.add(callback);
                if (cache.cleared) {
                    giftQueue.complete(null);
                    giftQueue.reset();
                    return;
                }
                // The core-properties load must finish first, and if it fails, every queued
                // callback fails with its error.
                refreshCloudBooks(new Callback<Void>() {
                    public void onSucceeded(Void resp) {
                        final AccountSnapshot snapshot = createSession();
                        new SessionTask(DatabaseHolder.options) {
                            private final BookCache newCache = new BookCache();
                            private BookDatabase database = null;

                            // An empty snapshot gets an empty cache marked fully loaded. Otherwise
                            // every full row is read, sorted with PurchaseTimeComparator and put
                            // into a new cache marked both loaded and cleared.
                            protected void onSessionTry() throws Exception {
                                if (snapshot.isEmpty()) {
                                    newCache.cleared = true;
                                    newCache.loaded = true;
                                } else {
                                    database = new BookDatabase(snapshot);
                                    database.upgrade();
                                    newCache.putBooks(queryAndSortItems(database));
                                    newCache.loaded = true;
                                    newCache.cleared = true;
                                }
                            }

                            // The new cache replaces the current one only when the account is
                            // unchanged; otherwise all waiting callbacks fail with -1. Every exit
                            // path follows complete or fail with reset.
                            protected void onSessionSucceeded() {
                                if (!snapshot.isSameAccount(createSession())) {
                                    giftQueue.fail(-1, "");
                                    giftQueue.reset();
                                    return;
                                }
                                cache = newCache;
                                notifyCloudBooksChanged();
                                giftQueue.complete(null);
                                giftQueue.reset();
                            }

                            protected void onSessionFailed() {
                                giftQueue.fail(-1, "");
                                giftQueue.reset();
                            }

                            // Wipes the stored sync info and rows for this account before
                            // SessionTask decides whether to retry.
                            protected boolean onSessionException(Exception e, int retryCount) {
                                Logger.getInstance().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), e);
                                BookDatabase db = database;
                                if (db != null) {
                                    db.clearInfo();
                                    database.clearItems();
                                }
                                return super.onSessionException(e, retryCount);
                            }
                        }.open();
                    }

                    public void onFailed(int error, String reason) {
                        giftQueue.fail(error, reason);
                        giftQueue.reset();
                    }
                });
            }
        });
    }

    /**
     * Reads all full rows and sorts them with PurchaseTimeComparator.
     */
    private List<BookRef> queryAndSortItems(final BookDatabase db) {
        ArrayList books = new ArrayList<>(db.queryItems());
        Collections.sort(books, new PurchaseTimeComparator());
        return books;
    }

    public void removeListener(CloudBooksListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Pulls the purchased book list from the server and merges it into the database and a new
     * cache. After refreshCloudBooks succeeds, an AccountTask captures the current cache, pages
     * through the server list, builds the next cache, and writes the rows and sync info. It then
     * swaps the cache in and reports books it has not seen before.
     */
    public void  loadGiftBooks(final boolean canAnonymous, final boolean fullRefresh, final Callback callback) {
        if (!canAnonymous && !this.accountService.hasAccount(AccountKind.class)) {
            callback.onFailed(-1, "");
            return;
        }
        this.accountService.queryAccount(
                AccountKind.class,
                new AccountManager.AccountManagerAdapter()
                {
                    public void onQueryAccountError(Account2 account, String message)
                    {
                        callback.onFailed(-1, message);
                    }

                    public void onQueryAccountOk(Account2 account)
                    {
                        refreshCloudBooks(
                                new Callback<Void>()
                                {
                                    public void onFailed(int errorCode, String message)
                                    {
                                        callback.onFailed(errorCode, message);
                                    }

                                    public void onSucceeded(Void value)
                                    {
                                        final AccountSnapshot snapshot = createSession();
                                        new AccountTask(snapshot.uuid, DatabaseHolder.options)
                                        {
                                            private BookCache cached = null;
                                            private ValueHolder result = null;
                                            private BookCache newCache = null;
                                            private List<BookItem> newBooks = new ArrayList<BookItem>();

                                            // Captures the live cache only if the account is
                                            // unchanged. A null capture makes runTask throw, which
                                            // ends the task through its error path.
                                            protected void onSessionOpen()
                                            {
                                                super.onSessionOpen();
                                                if (!snapshot.isSameAccount(createSession()))
                                                {
                                                    return;
                                                }
                                                cached = cache;
                                            }

                                            public void runTask() throws Exception
                                            {
                                                if (cached == null)
                                                {
                                                    throw new ResponseException();
                                                }
                                                final BookDatabase db = new CloudBookManager.BookDatabase(snapshot);
                                                db.upgrade();
                                                SyncInfo info = db.getInfo();

                                                final StoreApiClient client = new StoreApiClient(this, snapshot);
                                                // A purchaseTime of 0 means a full pull. With
                                                // fullRefresh it becomes the later of the last full
                                                // refresh, converted from ms to seconds, and the
                                                // last purchase mark. For example, 5,000,000 ms and
                                                // 5,200 s give 5,200.
                                                long purchaseTime = 0;
                                                if (fullRefresh) {
                                                    purchaseTime = Math.max(info.mLatestFullRefreshTime/1000, info.mLatestPurchaseTime);
                                                }
                                                // Taken before paging starts, and stored as the
                                                // full-refresh time only when this pull was a full
                                                // one.
                                                long latestPurchaseTime = System.currentTimeMillis();
                                                final LinkedList<BookRef> books = new LinkedList<BookRef>();
                                                long sinceTime = purchaseTime;
                                                do
                                                {
                                                    result = client.getPurchasedBookList(sinceTime);
                                                    if (result.statusCode != 0)
                                                    {
                                                        return;
                                                    }
                                                    // Each page is walked from its end with addFirst,
                                                    // which keeps the page's own order and places it
                                                    // ahead of earlier pages. For pages [a,b] and then
                                                    // [c,d], the list becomes c,d,a,b.
                                                    for (int i = ((PurchasedBook[])result.value).length - 1; i >= 0; i--)
                                                    {
                                                        books.addFirst(new BookRef(((PurchasedBook[])result.value)[i]));
                                                    }
                                                    // The response's reason text carries the more-pages
                                                    // flag. Any value other than true, ignoring case,
                                                    // stops paging, and so does null.
                                                    boolean hasMore = Boolean.valueOf(result.reason).booleanValue();
                                                    if (books.isEmpty() || !hasMore)
                                                    {
                                                        break;
                                                    }
                                                    // The next page starts one second past the update
                                                    // time of the first book in the latest page; for
                                                    // example, 5,300 gives 5,301.
                                                    sinceTime = 1L + books.get(0).getUpdateTimeInSeconds();
                                                } while (true);
                                                // A full pull, or an empty captured cache, starts
                                                // from a new cache marked loaded and cleared. An
                                                // incremental pull copies the captured cache and
                                                // overlays the fetched books by uuid.
                                                if (cached.isEmpty() || purchaseTime <= 0)
                                                {
                                                    newCache = new BookCache();
                                                    newCache.cleared = true;
                                                    newCache.loaded = true;
                                                } else
                                                {
                                                    newCache = new BookCache(cached);
                                                }
                                                if (!books.isEmpty())
                                                {
                                                    // With an empty cache every fetched book counts as
                                                    // new. Otherwise only books that are not hidden and
                                                    // were absent from the captured cache count.
                                                    if (cached.isEmpty())
                                                    {
                                                        newBooks.addAll(books);
                                                    } else
                                                    {
                                                        for (BookRef item : books)
                                                        {
                                                            if (!item.isHidden() && cached.getBookByUuid(item.getBookUuid()) == null)
                                                            {
                                                                newBooks.add(item);
                                                            }
                                                        }
                                                    }
                                                }
                                                newCache.putBooks(books);
                                                // Incremental pulls update rows with updateItems,
                                                // while full pulls call replaceWithItems with the
                                                // fetched list.
                                                if (purchaseTime > 0)
                                                {
                                                    db.updateItems(books);
                                                } else
                                                {
                                                    db.replaceWithItems(books);
                                                }
                                                if (purchaseTime <= 0)
                                                {
                                                    info.mLatestFullRefreshTime = latestPurchaseTime;
                                                }
                                                // The next incremental start is one past the newest
                                                // update time in the whole new cache, not just in
                                                // this batch. With books updated at 5,100 and 5,250,
                                                // it stores 5,251. An empty cache keeps the previous
                                                // value.
                                                if (!newCache.isEmpty())
                                                {
                                                    info.mLatestPurchaseTime = 1L + ((BookRef)newCache.getBooksSortedByUpdate().get(0)).getUpdateTimeInSeconds();
                                                }
                                                db.updateInfo(info);
                                            }

                                            public void onComplete()
                                            {
                                                // Results for a changed account are discarded with a
                                                // -1 failure. A nonzero server status fails with
                                                // that status and reason and leaves the cache as it
                                                // was.
                                                if (!snapshot.isSameAccount(createSession()))
                                                {
                                                    callback.onFailed(-1, "");
                                                    return;
                                                }
                                                if (result.statusCode != 0)
                                                {
                                                    callback.onFailed(result.statusCode, result.reason);
                                                } else
                                                {
                                                    // The cache is replaced whole, then listeners get
                                                    // onCloudBooksChanged before onCloudBooksAdded with
                                                    // the new books.
                                                    cache = newCache;
                                                    CloudBookManager.this.notifyCloudBooksChanged();
                                                    if (!newBooks.isEmpty())
                                                    {
                                                        CloudBookManager.this.notifyCloudBooksAdded(newBooks);
                                                    }
                                                    callback.onSucceeded(null);
                                                }
                                            }

                                            public void onError(String reason)
                                            {
                                                callback.onFailed(-1, reason);
                                            }

                                            public boolean needsRetry()
                                            {
                                                // Retries on status 1001, 1002 or 1003, and only
                                                // when canAnonymous is true.
                                                return (result.statusCode == 1001 || result.statusCode == 1002 || result.statusCode == 1003) && canAnonymous;
                                            }

                                            public void onTaskException(Exception e)
                                            {
                                                Logger.getInstance().log(LogLevel.ERROR, Strings.getString(""), Strings.getString(""), e);
                                            }

                                        }.open();
                                    }

                                });
                    }

                });
    }

    /**
     * 从本地数据库加载书籍核心属性到缓存
     * @param callback 回调
     */
    public void refreshCloudBooks(final Callback callback) {
        // Posts to the UI thread so loadQueue and cache.loaded are checked on one thread.
        // Concurrent calls coalesce into one database load, and once the cache is loaded every
        // call completes immediately without reading the database. The mutating methods in this
        // class call this first so the cache reflects the database.
        UiThread.post(new Runnable() {
            public void run() {
                if (loadQueue.isBusy()) {
                    loadQueue.add(callback);
                    return;
                } else {
                    loadQueue.add(callback);
                    if (cache.loaded) {
                        loadQueue.complete(null);
                        loadQueue.reset();
                        return;
                    }
                    final AccountSnapshot snapshot = createSession();
                    new SessionTask(DatabaseHolder.options) {
                        private final BookCache newCache = new BookCache();
                        private BookDatabase database = null;

                        // Reads only core properties, sorted with PurchaseTimeComparator, and sets
                        // loaded but not cleared, so refreshGiftBooks still reads the full rows
                        // later. An empty snapshot instead gets an empty cache with both flags
                        // set.
                        protected void onSessionTry() throws Exception {
                            if (snapshot.isEmpty()) {
                                newCache.cleared = true;
                                newCache.loaded = true;
                            } else {
                                database = new BookDatabase(snapshot);
                                database.upgrade();
                                newCache.putBooks(queryAndSortCoreProperties(database));
                                newCache.loaded = true;
                            }
                        }

                        // Swaps in the new cache and notifies listeners only if the account is
                        // unchanged; otherwise the waiting callbacks fail with -1.
                        protected void onSessionSucceeded() {
                            if (!snapshot.isSameAccount(createSession())) {
                                loadQueue.fail(-1, "");
                                loadQueue.reset();
                                return;
                            }
                            cache = newCache;
                            notifyCloudBooksChanged();
                            loadQueue.complete(null);
                            loadQueue.reset();
                        }

                        protected void onSessionFailed() {
                            loadQueue.fail(-1, "");
                            loadQueue.reset();
                        }

                        // Wipes the stored sync info and rows before SessionTask decides whether
                        // to retry.
                        protected boolean onSessionException(Exception e, int retryCount) {
                            Logger.getInstance().log(LogLevel.ERROR, Strings.getString(""),
                                    Strings.getString(""), e);
                            BookDatabase db = database;
                            if (db != null) {
                                db.clearInfo();
                                database.clearItems();
                            }
                            return super.onSessionException(e, retryCount);
                        }
                    }.open();
                }
            }
        });
    }

    /**
     * 只查询书籍核心属性（简短数据）
     * @param db 本地数据库
     * @return 本地书籍信息
     */
    private List<BookRef> queryAndSortCoreProperties(final BookDatabase db) {
        ArrayList books = new ArrayList<>(db.queryCorePropertiesOfItems());
        Collections.sort(books, new PurchaseTimeComparator());
        return books;
    }

    /**
     * 获取隐藏的书籍列表
     * @return 隐藏的书籍
     */
    public List<BookRef> getHiddenBooks() {
        return this.cache.getHiddenBooksInCache();
    }

    /**
     * Reads from the cache only, so it gives null for a book that is not cached, which can happen
     * before refreshCloudBooks has finished.
     */
    public Gift getRedeemMessageOf(final String bookUuid) {
        final BookRef book = this.getBook(bookUuid);
        if (book != null) {
            return book.getRedeemMessage();
        }
        return null;
    }

    /**
     * 从网络获取兑换信息
     * @param bookUuid 书籍id
     */
    public void fetchRedeemMessage(final String bookUuid) {
        // Once the cache is loaded, only cached books of source type GIFT or GIFTED on a logged-in
        // account go further. All failures are ignored.
        this.refreshCloudBooks(new Callback<Void>() {
            public void onFailed(int error, String reason) {
            }

            public void onSucceeded(Void resp) {
                final AccountSnapshot snapshot = CloudBookManager.createSession();
                final BookRef book = cache.getBookByUuid(bookUuid);
                if (book == null) {
                    return;
                }
                if (book.getBookSourceType() != PurchaseType.GIFT && book.getBookSourceType() != PurchaseType.GIFTED) {
                    return;
                }
                if (!snapshot.isLoggedIn()) {
                    return;
                }
                new SessionTask(DatabaseHolder.options) {
                    private BookRef target = null;
                    private Gift gift = null;

                    protected void onSessionTry() throws Exception {
                        final BookDatabase db = new BookDatabase(snapshot);
                        db.upgrade();
                        target = (BookRef)db.queryItem(bookUuid);
                        // The server is asked only when the stored row has no redeem message, or
                        // when its giver id matches ReaderUtils.matchesPattern while the nickname
                        // is empty. On status 0 the gift is saved to the row.
                        if (target != null && (target.getRedeemMessage() == null
                                || ReaderUtils.matchesPattern(target.getRedeemMessage().getGiver().mUserId) && TextUtils.isEmpty(target.getRedeemMessage().getGiver().mNickName))) {
                            final StoreApiClient client = new StoreApiClient(this, snapshot);
                            final ValueHolder valueHolder = client.getOrderMessage(target.getBookUuid());
                            if (valueHolder.statusCode == 0) {
                                gift = new Gift((OrderMessage) valueHolder.value);
                                target.setRedeemMessage(gift);
                                db.updateItem(target);
                            }
                        }
                    }

                    // Puts the row back into the cache even when no new message was fetched, and
                    // sends no listener notification.
                    protected void onSessionSucceeded() {
                        if (!snapshot.isSameAccount(createSession())) {
                            return;
                        }
                        if (target != null) {
                            cache.putBook(target);
                        }
                    }

                    protected void onSessionFailed() {
                    }
                }.open();
            }
        });
    }

    /**
     * True both before any load and for an account with no books.
     */
    public boolean isCloudEmpty() {
        return this.cache.isEmpty();
    }

    /**
     * Each store is named from the base name together with the account uuid, so rows and sync info
     * are kept apart per account.
     */
    private static abstract class AbstractBookDatabase extends BaseCache {
        private final AccountSnapshot account;

        protected AbstractBookDatabase(AccountSnapshot account, String baseName) {
            super(baseName + Strings.getString("") + account.uuid, DatabaseConfig.schema, new BookSerializer(), 0);
            this.account = account;
        }

        /**
         * On the first read for an account the info has no account uuid, so the snapshot's uuid
         * and name are filled in and written back before it is returned.
         */
        public SyncInfo getInfo() {
            SyncInfo info = (SyncInfo)super.queryInfo();
            if (TextUtils.isEmpty(info.mAccountUuid)) {
                info.mAccountUuid = this.account.uuid;
                info.mAccountName = this.account.accountName;
                this.updateInfo(info);
            }
            return info;
        }

        /**
         * Overrides queryInfo so a call through the base type also goes through getInfo.
         */
        @Override
        public Object queryInfo() {
            return getInfo();
        }
    }
}
