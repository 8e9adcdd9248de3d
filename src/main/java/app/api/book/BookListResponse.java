package app.api.book;

/** The books that hold the user's cloud notes, as the notes server lists them. */
public class BookListResponse {
    /**
     * Starts as an empty array, so an answer with no books still has a non-null array.
     */
    public BookInfo[] mBookInfos = new BookInfo[0];
}
