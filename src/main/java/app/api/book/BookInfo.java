package app.api.book;

/**
 * What the store says the user owns of a book: the whole book or some paid chapters, and when it
 * was bought.
 */
public class BookInfo {
    public String mBookUuid = "";
    public boolean mEntire = false;
    public String[] mPaidChapterId = new String[0];
    /**
     * In milliseconds; setPurchaseTimeInSeconds fills it from the server's seconds.
     */
    public long mPurchaseTime = 0;
    public String mTitle = "";
    public String[] mAuthors = new String[0];
    public String mCoverUri = "";
    public String[][] mLabels = new String[0][];
    public String mTypeId = "";
    public int mChapterCount = 0;
    public String mLatest = "";
    public String mLatestId = "";
    public boolean mFinish = false;
    public boolean mIsHide = false;

    /** The purchase time as the server gives it, in seconds; kept in milliseconds. */
    public BookInfo() {
    }

    /** The book of the store's description: its id, title, authors and cover. */
    public BookInfo(app.reader.core.store.api.BookInfo2 book) {
        // Only these four fields come from the store's book; the others keep their defaults.
        mBookUuid = book.mBookUuid;
        mTitle = book.mTitle;
        mAuthors = book.mAuthors;
        mCoverUri = book.mCoverUri;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The authors, one line. */
    public String getAuthorLine() {
        // The authors are joined by one space, so {"A", "B"} gives "A B".
        return android.text.TextUtils.join(" ", mAuthors);
    }

    public String getCoverUri() {
        return mCoverUri;
    }

    /** The book's id in the store, which its share links name. */
    public String getSourceId() {
        return mBookUuid;
    }

    public String getBookUuid() {
        return mBookUuid;
    }

    public void setPurchaseTimeInSeconds(long seconds) {
        // Seconds to milliseconds: 1600000000 becomes 1600000000000, which a long holds.
        this.mPurchaseTime = seconds * 1000;
    }
}
