package app.reader.core.store.api;

/**
 * A book of a store board: the brief, the rating shown with it and its tag.
 */
public class BookSummary {
    /**
     * Fixed when the summary is made; rate and tag may be set later.
     */
    public final BookBrief mBrief;
    private int bookRate = 0;
    private String tag = "";

    public BookSummary(BookBrief brief) {
        mBrief = brief;
    }

    public void setBookRate(int rate) {
        bookRate = rate;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
