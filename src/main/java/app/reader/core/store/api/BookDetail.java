package app.reader.core.store.api;

/**
 * All that the store says of a whole book: the book, related books, its files (EPUB, trial, OPF)
 * with their sizes and digests, rights, categories, contents, tags and its ads.
 */
public class BookDetail implements app.api.book.BookDetailResponse {
    /**
     * Null until set; every array below starts empty and every string empty.
     */
    public BookInfo2 mBookInfo = null;
    public BookBrief[] mRelatedBookInfoes = new BookBrief[0];
    public String mSummary = "";
    public String mCopyright = "";
    public String mCopyrightId = "";
    public String mUpdatedDate = "";
    public String mEpubUri = "";
    public long mEpubSize = 0;
    public String mEpubMd5 = "";
    public String mTrialUri = "";
    public String mTrialMd5 = "";
    public String mOpfUri = "";
    public String mOpfMD5 = "";
    public long mSize = 0;
    public long mSizeLowQuality = 0;
    public String mRevision = "";
    /**
     * True until the store says otherwise.
     */
    public boolean mAllowFreeRead = true;
    public int[] mFeatures = new int[0];
    /**
     * Categories with their sub-categories, unlike the flat CategoryInfo of BookInfo.
     */
    public CategoryGroup[] mCategories = new CategoryGroup[0];
    public String[] mTranslators = new String[0];
    public String[] mIllustrators = new String[0];
    public TocItem[] mToc = new TocItem[0];
    public String[] mTags = new String[0];
    public String[] mDistricts = new String[0];
    public long mWordCount = 0;
    public String mIdentifier = "";
    public String mIssued = "";
    public String mSid = "";
    public String mAfs = "";
    public String mMinKernelVersion = "";
    public boolean mHasAds = false;
    /**
     * Both ad numbers start at -1, unlike the other numbers, which start at 0.
     */
    public int mAdDuration = -1;
    public int mAdTime = -1;
    public int mQuality = 0;
}
