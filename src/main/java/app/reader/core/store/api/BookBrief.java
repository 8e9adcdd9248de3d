package app.reader.core.store.api;

/**
 * A store book in brief: its id, title, authors, summary and cover.
 */
public class BookBrief extends Item {
    public String mBookUuid = "";
    public String mTitle = "";
    public String[] mAuthors = new String[0];
    public String mSummary = "";
    public String mCoverUri = "";
}
