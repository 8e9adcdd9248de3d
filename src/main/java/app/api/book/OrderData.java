package app.api.book;

import java.util.Date;

/**
 * A gift order of a book: who gave it to whom, its words, and where it stands.
 */
public class OrderData {
    public String mLinkUrl = "";
    /**
     * 0 until it is set.
     */
    public int mStatus = 0;
    public String mBookUuid = "";
    public String mBookTitle = "";
    public String mBookCover = "";
    public String mAuthor = "";
    public String mEditor = "";
    public String mIconUrl = "";
    public String mNickName = "";
    public String mReceiverId = "";
    public String mWords = "";
    /**
     * Both dates start at the time the object is made, not as unset.
     */
    public Date mWordUpdatedTime = new Date();
    public Date mStatusUpdatedTime = new Date();
}
