package app.api.book;

/**
 * A book in the user's purchase list.
 */
public class PurchasedBook {
    public String mBookUuid = "";
    public long mPurchaseTime = 0;
    public String mOrderUuid = "";
    public String mTitle = "";
    public String[] mAuthors = new String[0];
    public String[] mEditors = new String[0];
    public String mCoverUri = "";
    public String[][] mLabels = new String[0][];
    public PurchaseType mType = PurchaseType.NORMAL;
    public long mUpdateTime = 0;
    public boolean mIsHide = false;
    public boolean mAd = false;

    /** The purchase time as the server gives it, in seconds; kept in milliseconds. */
    public void setPurchaseTimeInSeconds(long seconds) {
        // The value is held as a long in milliseconds, e.g. 90 seconds becomes 90000.
        this.mPurchaseTime = seconds * 1000;
    }

    public long getPurchaseTimeInSeconds() {
        // Integer division drops the remainder, e.g. 1999 ms gives 1 second.
        return mPurchaseTime / 1000;
    }
}
