package app.cloud.books;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import app.book.model.BookItem;
import app.book.model.ImageTarget;
import app.document.view.spread.FlowPosition;
import app.http.RequestOptions;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.main.reader.domain.api.ApiDefaults;
import app.reader.common.util.SingletonHolder;

/**
 * The cloud's service for a book's reader: reading progress and notes kept in the cloud (fetched,
 * saved, pushed and merged by a {@link ConflictPolicy}), the readers' ideas on a book (their
 * counts, pages, likes and comments) and error reports. Each call asks the account first and
 * answers its callback on the main thread.
 */
public class BookOrderService {
    /**
     * Filled by init; callers use getInstance after it.
     */
    private static final SingletonHolder<BookOrderService> holder = new SingletonHolder<>();
    final Context context;
    final AccountManager accountManager;
    /**
     * Every account task opened through queryAccountTask or the push listener is added here once
     * opened.
     */
    final LinkedList<app.http.SessionTask> tasks = new LinkedList<>();
    /**
     * Keyed by cloud id; a later save for the same id replaces the earlier entry. Both access
     * paths lock on the map.
     */
    private final LinkedHashMap<String, NoteEntry> localNotes = new LinkedHashMap<>();

    /** Which side's notes a sync keeps where the cloud has newer ones. */
    public enum ConflictPolicy {
        /**
         * A sync keeps the local note, the cloud's, or a merge of both.
         */
        MERGE, TAKE_LOCAL_VERSION, TAKE_SERVER_VERSION
    }

    /** A session of this service's. */
    public abstract static class SessionTask extends app.http.SessionTask {
        public SessionTask() {
            super();
        }

        public SessionTask(RequestOptions options) {
            super(options);
        }
    }

    /** How a report, idea or comment was taken. Some callers name the answers onSucceeded/onFailed. */
    public interface FeedbackCallback {
        /**
         * Implementers supply onSuccess and onFailure; the other names forward to them.
         */
        void onSuccess();

        void onFailure(String error);

        default void onSucceeded() {
            onSuccess();
        }

        default void onFailed(String error) {
            onFailure(error);
        }
    }

    /** The cloud's reading progress or notes of a book, fetched: the entry, or an error. */
    public interface BookCallback {
        void onProgressLoaded(NoteEntry note, NoteEntry result, String tag);

        void onProgressLoaded(NoteEntry note, String error, String tag);

        void onSynced(NoteEntry note, NoteEntry result, String tag);

        void onSynced(NoteEntry note, String error, String tag);
    }

    /** A book's reading progress or notes, saved to the cloud: the entry saved, or an error. */
    public interface SyncObserver {
        void onProgressSynced(NoteEntry note, NoteEntry result, String tag);

        void onProgressSynced(NoteEntry note, String error, String tag);

        void onAnnotationsSynced(NoteEntry note, NoteEntry result, String tag);

        void onAnnotationsSynced(NoteEntry note, String error, String tag);
    }

    /** Notes pushed: the entry as the cloud keeps it, or an error (and whether it may be tried again). */
    public interface NoteCallback {
        void onResult(NoteEntry note, NoteEntry result, String tag);

        /**
         * retry is the caller's own flag from pushAnnotations, or false when the account query or
         * the request fails.
         */
        void onResult(NoteEntry note, String error, boolean retry);
    }

    public interface NoteQueryCallback {
        void onSucceeded(NoteEntry note);

        void onFailed(String error);
    }

    public interface ListCallback {
        void onSucceeded(LinkedList list);

        void onFailed(String error);
    }

    public interface ListResultCallback {
        void onSucceeded(LinkedList list);

        void onFailed(String error);
    }

    /** The user's notes on the idea server checked: all still there, or those that are. */
    public interface NoteListCallback {
        void onSucceeded();

        void onFailed(String error, LinkedList<ServerNote> valid);
    }

    /** A bought book ordered for this device: the cloud's answer (where to download it), or why not. */
    public interface OrderCallback {
        void onOrderSucceeded(String bookUuid, BookResponse link);

        void onOrderError(String bookUuid, String reason);
    }

    private BookOrderService(Context context, AccountManager accountManager) {
        this.context = context;
        this.accountManager = accountManager;
    }

    public static void init(Context context, AccountManager accountManager) {
        holder.set(new BookOrderService(context, accountManager));
    }

    public static BookOrderService getInstance() {
        return holder.get();
    }

    /** Keeps the entry as the book's last known state in the cloud. */
    void saveLocal(NoteEntry note) {
        synchronized (localNotes) {
            localNotes.put(note.getCloudId(), note);
        }
    }

    /** The book's last known state in the cloud, or null. */
    public NoteEntry getLocal(String cloudId) {
        synchronized (localNotes) {
            return localNotes.get(cloudId);
        }
    }

    /**
     * Built from the note's book flag, name, cloud id, revision and cloud version only; tasks
     * write their results into this copy.
     */
    private static NoteEntry copyOf(NoteEntry note) {
        return new NoteEntry(note.getIsDuokanBook(), note.getBookName(), note.getCloudId(), note.getBookRevision(), note.getCloudVersion());
    }

    // ---- error reports ----

    /** Reports an error at the position of the book (with the app's log where asked). */
    public void sendFeedback(BookItem book, FlowPosition position, String category, String subject, String text,
                             boolean includeLog, FeedbackCallback callback) {
        // The account is snapshotted when the report is sent, not queried as the other calls do.
        new ErrorReportTask(this, new AccountSnapshot(accountManager.getAccount()), position, book, category,
                subject, text, includeLog, callback).open();
    }

    /** Orders the bought book's file for this device (the cloud checks the purchase). */
    public void order(final String bookUuid, final OrderCallback callback) {
        // The device id names this device in the order.
        queryAccountTask(account -> new app.login.core.AccountTask(account.getKey(), ApiDefaults.DEFAULT) {
            private app.http.ValueHolder result;

            @Override
            public void runTask() throws Exception {
                result = new app.main.reader.domain.api.CloudBookApi(this, account)
                        .order(bookUuid, com.duokan.reader.ReaderEnv.get().getDeviceId());
            }

            @Override
            public void onError(String message) {
                // Any transport error gives the caller a fixed network-error text rather than the
                // message.
                callback.onOrderError(bookUuid, context.getString(app.main.res.R.string.general__shared__network_error));
            }

            @Override
            public void onComplete() {
                // Status 0 carries the cloud's answer; any other status passes its reason on.
                if (result.statusCode == 0) {
                    callback.onOrderSucceeded(bookUuid, (BookResponse) result.value);
                } else {
                    callback.onOrderError(bookUuid, result.reason);
                }
            }
        }, error -> callback.onOrderError(bookUuid, error));
    }

    /** The shelf's book of the store id, or null. */
    public BookItem findBook(String bookUuid) {
        app.book.model.PageRange shelf = app.book.model.PageRange.getInstance();
        // Null when there is no shelf instance.
        return shelf == null ? null : shelf.findBook(bookUuid);
    }

    // ---- reading progress and notes ----

    public void fetchProgress(NoteEntry note, BookCallback callback, String tag) {
        // Each task gets a copy of the note to write its result into.
        queryAccountTask(account -> new ProgressFetchTask(this, account.getKey(), ApiDefaults.DEFAULT, account, note, callback, tag, copyOf(note)),
                error -> callback.onProgressLoaded(note, error, tag));
    }

    public void saveProgress(NoteEntry note, int progress, ImageTarget record, SyncObserver callback, String tag) {
        queryAccountTask(account -> new ProgressSaveTask(this, account.getKey(), ApiDefaults.DEFAULT, account, note, progress, record, copyOf(note), callback, tag),
                error -> callback.onProgressSynced(note, error, tag));
    }

    /** Fetches the cloud's notes of the book and keeps those the policy chooses. */
    public void syncAnnotations(NoteEntry note, ConflictPolicy policy, BookCallback callback, String tag) {
        // The policy decides which notes the copy keeps when the cloud sends its own.
        queryAccountTask(account -> new AnnotationSyncTask(this, account.getKey(), ApiDefaults.DEFAULT, account, note, callback, tag, policy, copyOf(note)),
                error -> callback.onSynced(note, error, tag));
    }

    public void saveAnnotations(NoteEntry note, SyncObserver callback, String tag) {
        queryAccountTask(account -> new AnnotationSaveTask(this, account.getKey(), ApiDefaults.DEFAULT, account, note, callback, tag, copyOf(note)),
                error -> callback.onAnnotationsSynced(note, error, tag));
    }

    public void pushAnnotations(NoteEntry note, NoteAnnotation[] added, String[] removedIds, NoteCallback callback, String tag, boolean retry) {
        // The retry flag is handed back with a failed push's error, not used to retry here.
        accountManager.queryAccount(new AnnotationPushAccountListener(this, note, added, removedIds, callback, tag, retry));
    }

    public void queryNotes(String cloudId, boolean isDuokanBook, String bookName, NoteQueryCallback callback) {
        accountManager.queryAccount(new NoteQueryAccountListener(this, cloudId, isDuokanBook, bookName, callback));
    }

    // ---- ideas ----

    public void submitIdea(String bookId, String content, FeedbackCallback callback) {
        accountManager.queryAccount(new IdeaSubmitAccountListener(this, bookId, content, callback));
    }

    public void fetchIdeaCount(String bookId, String chapterId, IntResultCallback callback) {
        accountManager.queryAccount(new IdeaCountAccountListener(this, bookId, chapterId, callback));
    }

    public void setIdeaPublic(String ideaId, boolean isPublic, FeedbackCallback callback) {
        accountManager.queryAccount(new IdeaVisibilityAccountListener(this, ideaId, isPublic, callback));
    }

    public void fetchAllIdeas(String bookId, int page, ListCallback callback) {
        accountManager.queryAccount(new IdeaListAccountListener(this, bookId, page, callback));
    }

    public void submitComment(String ideaId, String content, FeedbackCallback callback) {
        accountManager.queryAccount(new CommentSubmitAccountListener(this, ideaId, content, callback));
    }

    /** Checks which of the notes the idea server still keeps. */
    public void checkNotes(LinkedList<ServerNote> notes, NoteListCallback callback) {
        accountManager.queryAccount(new NoteCheckAccountListener(this, notes, callback));
    }

    public void fetchIdeaStats(String bookId, long chapterId, ItemResultCallback callback) {
        // Idea stats, ranges and liked ideas open their tasks straight away, without asking the
        // account.
        new IdeaStatsTask(this, ApiDefaults.DEFAULT, bookId, chapterId, callback).open();
    }

    public void fetchIdeaRange(String bookId, FlowPosition start, FlowPosition end, int mode, int offset, int count, ListResultCallback callback) {
        // offset and count page the results; mode is passed through as it is.
        new IdeaRangeTask(this, ApiDefaults.DEFAULT, bookId, start, end, mode, offset, count, callback).open();
    }

    public void fetchLikedIdeas(String bookId, long chapterId, int mode, int offset, int count, ListResultCallback callback) {
        new LikedIdeasTask(this, ApiDefaults.DEFAULT, bookId, chapterId, mode, offset, count, callback).open();
    }

    private interface TaskFactory {
        app.login.core.AccountTask create(app.login.core.Account2 account);
    }

    private interface ErrorSink {
        void onError(String error);
    }

    /** Asks the account, then opens the task made for it (kept among the service's tasks), or tells the error. */
    private void queryAccountTask(final TaskFactory factory, final ErrorSink errors) {
        // The factory is called only when the account query succeeds; otherwise the error sink
        // gets the reason.
        accountManager.queryAccount(new app.login.core.AccountManagerListener() {
            @Override
            public void onQueryAccountOk(app.login.core.Account2 account) {
                app.login.core.AccountTask task = factory.create(account);
                task.open();
                tasks.add(task);
            }

            @Override
            public void onQueryAccountError(app.login.core.Account2 account, String reason) {
                // The reason is passed on as the account manager gave it.
                errors.onError(reason);
            }
        });
    }
}
