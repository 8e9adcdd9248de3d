package app.api.book;

/** A thread of the feedback forum: one feedback entry and its replies' count. */
public class ThreadInfo {
    public String mThreadId = "";
    public String mAuthorId = "";
    public String mSubject = "";
    public long mDateLine = 0;
    public int mReplyCount = 0;
    /**
     * Stays false until something marks the thread valid. The other fields default to empty or 0.
     */
    public boolean mValid = false;
}
