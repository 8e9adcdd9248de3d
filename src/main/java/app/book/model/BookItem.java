package app.book.model;

import java.io.File;

/**
 * A book on the shelf: its id and the file that holds it.
 */
public class BookItem {
    private final String bookUuid;
    private final File bookFile;
    private final TraceInfo traceInfo = new TraceInfo();
    private String trackingInfo = "";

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

    public String getBookId() {
        return bookUuid;
    }

    /** The book's title: its file's name without the extension, or its id for a book without a file. */
    public String getTitle() {
        if (bookFile == null) {
            return bookUuid;
        }
        String name = bookFile.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Where the book was found, for the statistics; reported once, then cleared. */
    public String getTrackingInfo() {
        return trackingInfo;
    }

    public void setTrackingInfo(String trackingInfo) {
        this.trackingInfo = trackingInfo == null ? "" : trackingInfo;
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

    /** A book of the device's own: one with a file. */
    public boolean isLocalBook() {
        return bookFile != null;
    }

    /** Whether the book can be read now: a store book always, a local one once its file is there. */
    public boolean isReady() {
        return bookFile == null || bookFile.exists();
    }

    /** A book opened only for a while (a file from outside the shelf, in the app's cache). */
    public boolean isTemporary() {
        return bookFile != null && bookFile.getPath().startsWith(com.duokan.reader.ReaderEnv.get().getTempDirectory().getPath());
    }

    /** Whether all of the book is out: the items here are whole books, not serials still being written. */
    public boolean isCompleted() {
        return typeOf(bookUuid) != BookType.SBK;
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
