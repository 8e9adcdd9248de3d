package app.reader.core.store.api;

import java.util.Date;

/**
 * A whole book of the store as its lists and the user's shelf give it: the brief, its editors,
 * prices, score, revision and where it may be read.
 */
public class BookInfo2 extends BookBrief {
    public String[] mEditors = new String[0];
    public String mDescription = "";
    /**
     * Both prices start at 0.
     */
    public int mPrice = 0;
    public int mNewPrice = 0;
    public int mWeight = 0;
    public boolean mHasChangeLog = false;
    public float mAverageScore = 0;
    public int mScoreCount = 0;
    public int mCommentCount = 0;
    public long mLimitedTime = 0;
    public String mRevision = "";
    public boolean mSupportTip = false;
    public boolean mIsVipFree = false;
    public String[] mAuthorIds = new String[0];
    public String mExpandInfo = "";
    /**
     * Null until set, where other dates here start at the time of creation.
     */
    public Date mExpirationDate = null;
    public boolean mAndroidPlatformValid = false;
    public int mSource = 0;
    public String mSourceId = "";
    public long mTime = 0;
}
