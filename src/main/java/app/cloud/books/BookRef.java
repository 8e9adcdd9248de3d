package app.cloud.books;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.book.PurchaseType;
import app.api.book.PurchasedBook;
import app.privacy.ReaderUtils;

/**
 * A book on the user's purchase list: the store's record of it, whether the user hid it, and the
 * gift it came with. A book read back from its core properties only lacks its full data.
 */
public class BookRef extends BookItem {
    public PurchasedBook mBook = new PurchasedBook();
    public Gift mRedeemMessage = null;
    /**
     * True for a book built from its store record; false only when it was read back from its core
     * properties.
     */
    public boolean mFullData = true;

    /** The short form of a book that the cloud shelf's lists need: its record without the gift. */
    public static class CorePropertiesJson {
        private final JSONObject json;

        public CorePropertiesJson(BookRef book) {
            // Only the store record is written, so the gift in mRedeemMessage is not carried in
            // this form.
            this.json = ReaderUtils.toJsonObject(book.mBook);
        }

        public CorePropertiesJson(JSONObject json) {
            this.json = json;
        }

        public JSONObject toJson() {
            return json;
        }
    }

    private BookRef() {
    }

    public BookRef(PurchasedBook book) {
        this.mBook = book;
    }

    public BookRef(CorePropertiesJson core) throws JSONException {
        // A book read this way has no gift, and hasFullData reports false so callers know it lacks
        // its full data.
        this.mBook = ReaderUtils.fromJson2(core.toJson(), new PurchasedBook(), PurchasedBook.class);
        this.mFullData = false;
    }

    @Override
    public String getBookUuid() {
        return mBook.mBookUuid;
    }

    @Override
    public String getTitle() {
        return mBook.mTitle;
    }

    @Override
    public String[] getAuthors() {
        return mBook.mAuthors;
    }

    @Override
    public String getCoverUri() {
        return mBook.mCoverUri;
    }

    @Override
    public String[][] getLabels() {
        return mBook.mLabels;
    }

    public String getOrderUuid() {
        return mBook.mOrderUuid;
    }

    @Override
    public PurchaseType getBookSourceType() {
        return mBook.mType;
    }

    public void setBookSourceType(PurchaseType type) {
        mBook.mType = type;
    }

    /** A book had as a gift is marked as given on; whether it was one. */
    public boolean markGifted() {
        // Only a book of type GIFT changes; a second call finds GIFTED and returns false, so the
        // change happens once.
        if (mBook.mType != PurchaseType.GIFT) {
            return false;
        }
        mBook.mType = PurchaseType.GIFTED;
        return true;
    }

    public boolean isHidden() {
        return mBook.mIsHide;
    }

    public void setHidden(boolean hidden) {
        mBook.mIsHide = hidden;
    }

    public boolean hasFullData() {
        return mFullData;
    }

    public Gift getRedeemMessage() {
        return mRedeemMessage;
    }

    public void setRedeemMessage(Gift gift) {
        mRedeemMessage = gift;
    }

    public long getPurchaseTime() {
        return mBook.mPurchaseTime;
    }

    @Override
    public long getPurchaseTimeInSeconds() {
        return mBook.getPurchaseTimeInSeconds();
    }

    public long getUpdateTimeInSeconds() {
        return mBook.mUpdateTime;
    }

    public int comparePurchaseTimeTo(BookRef other) {
        // Long.compare orders the raw purchase times with no subtraction that could overflow.
        return Long.compare(getPurchaseTime(), other.getPurchaseTime());
    }

    public int compareUpdateTimeTo(BookRef other) {
        return Long.compare(getUpdateTimeInSeconds(), other.getUpdateTimeInSeconds());
    }

    @Override
    public String[] getEditors() {
        // Null editors read as an empty array, so callers can loop without a null check.
        return mBook.mEditors == null ? new String[0] : mBook.mEditors;
    }
}
