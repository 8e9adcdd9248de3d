package app.reader.core.domain.store;

/**
 * A book as an order prices it: its id and title, its list price and its price now (in cents).
 */
public class BookPriceInfo {
    public String mBookUuid = "";
    public String mBookTitle = "";
    public int mPrice = 0;
    public int mNewPrice = 0;
}
