package app.reader.core.store.api;

import java.util.List;

/**
 * All that the store says of a serial or audio book: the book, its chapters, rights, owner,
 * related books, discounts and categories, and on which devices it may be read.
 */
public class FictionDetail {
    /**
     * Null until the book is parsed, unlike the array fields, which start empty.
     */
    public BookInfo mFictionInfo = null;
    public ChapterInfo[] mChapterInfo = new ChapterInfo[0];
    public String mSummary = "";
    public String mRights = "";
    public String mOuterId = "";
    /**
     * -1 until the server names an owner.
     */
    public int mOwner = -1;
    /**
     * Null, not empty, when the server gives no device list.
     */
    public List<Integer> mAuthDeviceList = null;
    public String mRightId = "";
    /**
     * Free reading is allowed unless the server says otherwise.
     */
    public boolean mAllowFreeRead = true;
    public int mFeeMode = 2;
    public BookInfo[] mRelatedInfo = new BookInfo[0];
    public DiscountInfo[] mDiscountInfo = new DiscountInfo[0];
    public CategoryInfo[] mCategories = new CategoryInfo[0];
}
