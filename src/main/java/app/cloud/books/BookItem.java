package app.cloud.books;

import java.text.Collator;

import app.api.book.PurchaseType;
import app.book.model.BookType;

/** A book the user has in the cloud: by its store id, with its title, authors, cover and labels. */
public abstract class BookItem implements TitledItem {
    public abstract String getBookUuid();

    public abstract String[] getAuthors();

    public abstract String getCoverUri();

    /** The store's labels of the book (each a path of category names), or null. */
    public abstract String[][] getLabels();

    /** The book's editors; none unless the cloud lists them. */
    public String[] getEditors() {
        // A new empty array on each call, so getEditorLine gives an empty string.
        return new String[0];
    }

    public String getAuthorLine() {
        // Joined with commas and no spaces; getAuthors must not return null.
        return String.join(",", getAuthors());
    }

    public String getEditorLine() {
        return String.join(",", getEditors());
    }

    /** How the user had the book: bought, or as a gift. */
    public PurchaseType getBookSourceType() {
        return PurchaseType.NORMAL;
    }

    /** A bought book is an EPUB; a serial (PageRef) is text. */
    public BookType getBookType() {
        return BookType.EPUB;
    }

    /**
     * 0 when no purchase time is known.
     */
    public long getPurchaseTimeInSeconds() {
        return 0;
    }

    /** Orders the books by title. */
    public int compareNameTo(Collator collator, BookItem other) {
        // Order follows the collator's rules rather than char values.
        return collator.compare(getTitle(), other.getTitle());
    }
}
