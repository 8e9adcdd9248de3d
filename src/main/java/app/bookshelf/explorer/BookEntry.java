package app.bookshelf.explorer;

import java.io.File;

import app.book.model.BookItem;
import app.book.model.PageRange;

/**
 * An item that the book scan finds: a book file (its id is the file's path) or, as a
 * {@link BookGroup}, the folder that holds such files; the user picks the ones to import.
 */
public class BookEntry {
    public enum ItemStatus {
        UNSELECTED, SELECTED, IMPORTED
    }

    private final String id;
    private final String name;
    private final long fileSize;
    /**
     * Every entry starts unpicked.
     */
    private ItemStatus status = ItemStatus.UNSELECTED;

    public BookEntry() {
        this("", "", 0);
    }

    public BookEntry(String id, String name, long fileSize) {
        this.id = id;
        this.name = name;
        this.fileSize = fileSize;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** The shelf's id for this file's book: its book's uuid where the shelf holds the file, else the path. */
    public String getUuid() {
        // The id is read as a file path; when the shelf has no book for that file, the id itself
        // is returned.
        BookItem book = PageRange.getInstance().getBookForFile(new File(id));
        return book == null ? id : book.getBookUuid();
    }

    public ItemStatus getStatus() {
        return status;
    }

    public void setStatus(ItemStatus status) {
        this.status = status;
    }
}
