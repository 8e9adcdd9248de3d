package app.book.model;

/**
 * A book of the online store on the shelf, with the store's fiction record once it is known. The
 * store's own book state ({@link AbstractBookState}) is this book under its first commit's name; until
 * that builds, this is the type that the ads and the free countdown ask of a book.
 */
public abstract class OnlineBook extends BookItem {

    protected OnlineBook(CacheStore store, long id, BookContainerType containerType, BookSerialType serialType,
                         BookContext bookContext, boolean pending, boolean inserted) {
        super(store, id, containerType, serialType, bookContext, pending, inserted);
    }

    /** Whether the store's record of the book has been loaded. */
    public boolean hasInfo() {
        return getFictionInfo() != null;
    }

    /** The store's record of the book, or null while it is not loaded. */
    public abstract FictionInfo getFictionInfo();
}
