package app.reader.core.store.api;

import java.util.Date;

/**
 * A list of books that the store's editors made.
 */
public class BookList extends Item {
    public String mListId = "";
    public String mLabel = "";
    public String mDescription = "";
    /**
     * The time the object was made, until the store's date is set.
     */
    public Date mUpdatedDate = new Date();
    public String mCoverUri = "";
    public int mWeight = 0;
    public int mBookCount = 0;
    public String mBannerUri = "";
}
