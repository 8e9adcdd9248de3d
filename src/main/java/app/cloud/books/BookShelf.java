package app.cloud.books;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import com.zalratec.app.books.api.PageContent;

/**
 * The user's books in the cloud: what the user has read (a page at a time, newest first) and
 * taking a book off that list.
 */
public class BookShelf {
    private static final BookShelf instance = new BookShelf();
    /**
     * Guarded by synchronizing on the list itself; account says whose records these are.
     */
    private final List<ReadRecord> records = new ArrayList<>();
    /**
     * Stays EMPTY until a first page is kept, so getReadRecords returns nothing before then.
     */
    private AccountSnapshot account = AccountSnapshot.EMPTY;

    /** A book on the cloud's list of the user's books. */
    public interface CloudBook {
        String getBookUuid();
    }

    /** A book that the user read, and when. */
    public static class ReadRecord implements CloudBook {
        public String mBookUuid = "";
        public int mSource = 0;
        public String mSourceId = "";
        public Calendar mReadTime = Calendar.getInstance();
        public String mCoverUri = "";
        public String mTitle = "";
        public String[] mAuthors = new String[0];
        public String mComment = "";
        public int mRate = 0;

        @Override
        public String getBookUuid() {
            return mBookUuid;
        }

        public Calendar getReadTime() {
            return mReadTime;
        }

        public String getCoverUri() {
            return mCoverUri;
        }

        public String getTitle() {
            return mTitle;
        }

        /** The authors, one line. */
        public String getNameLine() {
            return android.text.TextUtils.join(" ", mAuthors);
        }

        public String getComment() {
            return mComment;
        }

        public int getRate() {
            return mRate;
        }

        public int getSource() {
            return mSource;
        }

        public String getSourceId() {
            return mSourceId;
        }
    }

    /** A page of the read history: its records, whether more follow (it was cut at the count), and whether it came from a cache. */
    public interface ReadBooksListener {
        void onLoaded(ReadRecord[] records, boolean bookCountLimited, boolean isCache);

        void onError(String error);
    }

    public interface DeleteCallback {
        void onStart();

        void onSuccess();

        void onFailure(String error);
    }

    public static BookShelf getInstance() {
        return instance;
    }

    /**
     * Reads up to count records read before the time given (epoch seconds; 0 for the newest); with
     * keep, the page is kept with those read before (the newest page replaces them). The listener's
     * bookCountLimited says that the page was cut at the count: more follow.
     */
    public void queryReadBooks(final boolean keep, final ReadBooksListener listener, final long readTime, final int count) {
        // The account is taken before the request, so the result is tied to the account that asked
        // even if the user changes meanwhile.
        final AccountSnapshot snapshot = new AccountSnapshot(AccountManager.getInstance().getAccount());
        // With no signed-in account no request is made, and the error has an empty message.
        if (snapshot.isEmpty()) {
            listener.onError("");
            return;
        }
        new SessionTask() {
            private ValueHolder result;

            @Override
            protected void onSessionTry() throws Exception {
                result = new PageContent(this, snapshot).fetchShelfBooks(readTime, count);
            }

            @Override
            protected void onSessionSucceeded() {
                // A nonzero status is an error from the server; a null reason is passed on as an
                // empty string.
                if (result.statusCode != 0) {
                    listener.onError(result.reason == null ? "" : result.reason);
                    return;
                }
                ReadRecord[] page = (ReadRecord[]) result.value;
                if (keep) {
                    synchronized (records) {
                        // The kept list starts again when another account kept it or when the
                        // newest page is read; otherwise the page goes after the older pages
                        // already kept.
                        if (!isKeptFor(snapshot) || readTime == 0) {
                            records.clear();
                            account = snapshot;
                        }
                        // Nothing is deduplicated: a page kept twice is held twice.
                        records.addAll(Arrays.asList(page));
                    }
                }
                // Boolean.parseBoolean reads anything but "true", null included, as false. This
                // path never reports a cache.
                listener.onLoaded(page, Boolean.parseBoolean(result.extra), false);
            }

            @Override
            protected void onSessionFailed() {
                listener.onError("");
            }
        }.open();
    }

    private boolean isKeptFor(AccountSnapshot snapshot) {
        return snapshot.isSameAccount(account);
    }

    /** The records of the history read so far (the signed-in user's). */
    public List<ReadRecord> getReadRecords() {
        synchronized (records) {
            // Records kept for another account are never returned. The copy lets callers read them
            // without the lock.
            return isKeptFor(new AccountSnapshot(AccountManager.getInstance().getAccount()))
                    ? new ArrayList<>(records) : new ArrayList<ReadRecord>();
        }
    }

    /** Takes the book off the user's read history. */
    public void deleteBook(final String bookUuid, final DeleteCallback callback) {
        final AccountSnapshot snapshot = new AccountSnapshot(AccountManager.getInstance().getAccount());
        // onStart comes before the account check, so onFailure can follow it with no request made.
        callback.onStart();
        if (snapshot.isEmpty()) {
            callback.onFailure("");
            return;
        }
        new SessionTask() {
            private ValueHolder result;

            @Override
            protected void onSessionTry() throws Exception {
                result = new PageContent(this, snapshot).removeBook(bookUuid);
            }

            @Override
            protected void onSessionSucceeded() {
                if (result.statusCode != 0) {
                    callback.onFailure(result.reason == null ? "" : result.reason);
                    return;
                }
                synchronized (records) {
                    // Walking backwards keeps the indexes still to visit in place as records are
                    // removed; every record of the book goes.
                    for (int i = records.size() - 1; i >= 0; i--) {
                        if (records.get(i).mBookUuid.equals(bookUuid)) {
                            records.remove(i);
                        }
                    }
                }
                callback.onSuccess();
            }

            @Override
            protected void onSessionFailed() {
                callback.onFailure("");
            }
        }.open();
    }
}
