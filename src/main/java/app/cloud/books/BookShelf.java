package app.cloud.books;

import java.util.Calendar;

/**
 * The user's books in the cloud: what the user has read.
 */
public class BookShelf {
    /** A book that the user read, and when. */
    public static class ReadRecord {
        public String mBookUuid = "";
        public int mSource = 0;
        public String mSourceId = "";
        public Calendar mReadTime = Calendar.getInstance();
        public String mCoverUri = "";
        public String mTitle = "";
        public String[] mAuthors = new String[0];
        public String mComment = "";
        public int mRate = 0;
    }
}
