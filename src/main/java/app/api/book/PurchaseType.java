package app.api.book;

/**
 * How a book on the purchase list was had.
 */
public enum PurchaseType {
    /**
     * The type a PurchasedBook holds when nothing else sets it.
     */
    NORMAL,
    GIFT,
    FREE,
    GIFTED
}
