package app.reader.core.store.api;

import java.util.Date;

/**
 * A serial or audio book of the store: what it is, how far it has come (its latest chapter, whether
 * it is finished), what it costs and what the user's privileges and the ads do to that.
 */
public class BookInfo extends BookBrief {
    public String mRights = "";
    public String mDescription = "";
    /**
     * The time the object was made, until the store's date is set.
     */
    public Date mUpdated = new Date();
    public String mLatest = "";
    public String mLatestId = "";
    public int mChapterCount = 0;
    public long mWordCount = 0;
    public boolean mFinish = false;
    public boolean mOnSale = false;
    public int mPageLevel = 0;
    /**
     * Starts at -1, as mSpecial does, not at 0.
     */
    public int mPrice = -1;
    public String mTypeId = "";
    public float mSpecial = -1;
    public boolean mHasAds = false;
    public int mAdTime = -1;
    public boolean mSupportTip = false;
    public boolean mIsVipFree = false;
    public boolean mIsVipDiscount = false;
    /**
     * Starts at 1, the only flag here that isn't 0 or false.
     */
    public int mEncrypt = 1;
    public String mSpeaker = "";
    public boolean mAnonymousTrial = false;
    public String mListenerCount = "";
    public String mPlayCount = "";
    public int[] mChannel = new int[0];
    public String[] mAuthorIds = new String[0];
    public int mClick = 0;
    public int mRiseCount = 0;
    public CategoryInfo[] mCategories = new CategoryInfo[0];

    public String getDescription() {
        // The book's own description, not the summary of the brief.
        return mDescription;
    }
}
