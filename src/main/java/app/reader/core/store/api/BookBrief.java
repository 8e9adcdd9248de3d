package app.reader.core.store.api;

/**
 * A store book in brief: its id, title, authors, summary and cover.
 */
public class BookBrief extends Item {
    public String mBookUuid = "";
    public String mTitle = "";
    /**
     * Empty, not null, so getNameLine always has something to join.
     */
    public String[] mAuthors = new String[0];
    public String mSummary = "";
    public String mCoverUri = "";
    /** Where the book was met (a list's trace), handed on when it is shared. */
    public String mTraceId = "";

    public String getTitle() {
        return mTitle;
    }

    public String getCoverUri() {
        return mCoverUri;
    }

    public String getSummary() {
        return mSummary;
    }

    /** The authors, one line. */
    public String getNameLine() {
        // Joined with single spaces: {"A", "B"} gives "A B", and no authors gives "".
        return android.text.TextUtils.join(" ", mAuthors);
    }

    public String getAuthor() {
        // The same line as getNameLine.
        return getNameLine();
    }
}
