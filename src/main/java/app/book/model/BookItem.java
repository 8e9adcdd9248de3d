package app.book.model;

import java.io.File;

/**
 * A book on the shelf: its id and the file that holds it.
 */
public class BookItem {
    private final String bookUuid;
    private final File bookFile;
    private final TraceInfo traceInfo = new TraceInfo();

    /** Where the reader found the book (the store's trace id of the list it came from; "" when none). */
    public static class TraceInfo {
        public String traceId = "";
    }

    public BookItem(String bookUuid, File bookFile) {
        this.bookUuid = bookUuid;
        this.bookFile = bookFile;
    }

    public String getBookUuid() {
        return bookUuid;
    }

    public File getBookFile() {
        return bookFile;
    }

    /** The path of the book's file, or "" for a book without one. */
    public String getFilePath() {
        return bookFile == null ? "" : bookFile.getPath();
    }

    /** Whether the book has a file of its own on the device. */
    public boolean isSupported() {
        return bookFile != null;
    }

    /** The number that the auto log gives the book: its id. */
    public String getPageNumber() {
        return bookUuid;
    }

    /** A book read from the store rather than from a file of its own on the device. */
    public boolean isOnline() {
        return bookFile == null;
    }

    public String getOnlineId() {
        return bookUuid;
    }

    public String getLocalId() {
        return bookUuid;
    }

    public TraceInfo getTraceInfo() {
        return traceInfo;
    }

    /** The kind of store book that an id names: serials have ids of digits only, the rest are whole books. */
    public static BookType typeOf(String bookId) {
        return bookId != null && !bookId.isEmpty() && android.text.TextUtils.isDigitsOnly(bookId) ? BookType.SBK : BookType.EPUB;
    }

    /** Whether the store gives the book away: no id in this build marks a book as free. */
    public static boolean isFree(String bookId) {
        return false;
    }

    /** Whether the text is a well-formed web address. */
    public static boolean isValidUrl(String text) {
        return android.webkit.URLUtil.isValidUrl(text);
    }
}
