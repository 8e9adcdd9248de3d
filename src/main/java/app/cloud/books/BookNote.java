package app.cloud.books;

import org.json.JSONObject;

import java.util.Date;

import app.api.book.BookInfo;
import app.book.model.BookItem;

/**
 * One book's entry in the user's cloud notes: the book (store id, title, author, cover, format) and how
 * many notes and ideas the user wrote in it, last changed when. Kept by {@link LocalNoteStore}.
 */
public class BookNote {
    private String bookUuid = "";
    private String title = "";
    private String bookAuthor = "";
    private String bookEditor = "";
    private String bookCoverUrl = "";
    private String bookFormat = "";
    private boolean duokanBook = true;
    private int noteCount = 0;
    private int ideaCount = 0;
    /**
     * Defaults: empty strings, a store book, no counts, and the epoch start as the date.
     */
    private Date lastDate = new Date(0);

    public BookNote() {
    }

    /** The cloud's entry of a bought book; the shelf's copy of it, where there is one, gives its format. */
    public BookNote(BookInfo bookInfo, BookItem localBook) {
        this.bookUuid = bookInfo.mBookUuid;
        this.title = bookInfo.mTitle;
        // mAuthors must not be null; the names are joined with commas.
        this.bookAuthor = String.join(",", bookInfo.mAuthors);
        this.bookCoverUrl = bookInfo.mCoverUri;
        // mPurchaseTime goes straight into Date, which reads it as milliseconds since the epoch.
        this.lastDate = new Date(bookInfo.mPurchaseTime);
        if (localBook != null && localBook.getBookFormat() != null) {
            // Without a shelf copy or its format, the format stays empty.
            this.bookFormat = localBook.getBookFormat().name();
        }
    }

    /** Entries written with a "book_id" key are the newer layout; older ones are this class's fields. */
    public static boolean isNewFormat(JSONObject json) {
        return json.has("book_id");
    }

    public static BookNote fromNewFormat(JSONObject json) {
        BookNote note = new BookNote();
        // Missing keys read as empty strings and 0, except store_book, which defaults to true; a
        // missing last_date gives the epoch start.
        note.bookUuid = json.optString("book_id");
        note.title = json.optString("title");
        note.bookAuthor = json.optString("author");
        note.bookEditor = json.optString("editor");
        note.bookCoverUrl = json.optString("cover");
        note.bookFormat = json.optString("format");
        note.duokanBook = json.optBoolean("store_book", true);
        note.noteCount = json.optInt("note_count");
        note.ideaCount = json.optInt("idea_count");
        note.lastDate = new Date(json.optLong("last_date"));
        return note;
    }

    public JSONObject convertToJson() {
        JSONObject json = new JSONObject();
        try {
            // These keys must match those fromNewFormat reads; book_id also marks the entry as the
            // newer layout.
            json.put("book_id", bookUuid);
            json.put("title", title);
            json.put("author", bookAuthor);
            json.put("editor", bookEditor);
            json.put("cover", bookCoverUrl);
            json.put("format", bookFormat);
            json.put("store_book", duokanBook);
            json.put("note_count", noteCount);
            json.put("idea_count", ideaCount);
            // Stored as milliseconds since the epoch.
            json.put("last_date", lastDate.getTime());
        } catch (Exception e) {
            // put fails only on non-finite numbers; there are none here.
        }
        return json;
    }

    public String getBookUuid() {
        return bookUuid;
    }

    public boolean isDuokanBookNote() {
        return duokanBook;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Same value as getTitle.
     */
    public String getBookName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public void setBookEditor(String bookEditor) {
        this.bookEditor = bookEditor;
    }

    public String getBookCoverUrl() {
        return bookCoverUrl;
    }

    public void setBookCoverUrl(String bookCoverUrl) {
        this.bookCoverUrl = bookCoverUrl;
    }

    public String getBookFormat() {
        return bookFormat;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public int getIdeaCount() {
        return ideaCount;
    }

    public void setIdeaCount(int ideaCount) {
        this.ideaCount = ideaCount;
    }

    public int getAnnotationCount() {
        // Notes and ideas together.
        return noteCount + ideaCount;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }
}
