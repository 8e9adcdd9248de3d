package app.reader.core.store.api;

import java.util.Date;

/**
 * A chapter of a store serial or audio book: its id, title, digest, price, where its content is
 * (one url a line) and when it changed.
 */
public class ChapterInfo {
    public String mChapterId = "";
    public String mTitle = "";
    public String mSha1 = "";
    public int mPrice = 0;
    public int mBasePrice = 0;
    /**
     * One url a line when the content is in several parts.
     */
    public String mUrl = "";
    public Date mUpdatedDate = new Date();
    /**
     * The update time and the duration start at -1, not 0.
     */
    public long mChapterUpdateTime = -1;
    public long mDuration = -1;
    public String mOuterId = "";
    public int mSize = 0;
    /**
     * Kept apart from the price; nothing here ties the two together.
     */
    public boolean mFree = false;
    public long mWordCount = 0;

    /**
     * The cloud id is the chapter's id.
     */
    public String getCloudId() {
        return mChapterId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSha1() {
        return mSha1;
    }

    public int getPrice() {
        return mPrice;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isFree() {
        return mFree;
    }

    public long getChapterUpdateTime() {
        return mChapterUpdateTime;
    }

    /**
     * Reads mDuration, -1 until it is set.
     */
    public long getChapterDuration() {
        return mDuration;
    }

    public String getOuterId() {
        return mOuterId;
    }
}
