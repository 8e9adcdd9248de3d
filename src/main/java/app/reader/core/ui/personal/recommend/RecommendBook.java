/*
 * Holds one recommended book for the recommendation pager: an id, a cover resource name, the
 * title, the author, a score and a text body, all as strings, plus a list of reader comments.
 * RecommendBookAdapter reads the cover, title, author, score and content when it fills a page. It
 * also parses the score as a float, so the score must hold a number. Setters store values as
 * given, with no checks or defaults, so a field that was never set reads back as null.
 */
package app.reader.core.ui.personal.recommend;

import java.util.List;

public class RecommendBook {

    private String mUuid;
    /**
     * Name of a drawable resource in the app package; the adapter resolves it by name with
     * getIdentifier.
     */
    private String mCover;
    private String mTitle;
    private String mAuthor;
    /**
     * Kept as text; the adapter shows it unchanged and also parses it with Float.parseFloat for
     * the star bar.
     */
    private String mScore;
    private String mContent;

    /**
     * The setter stores the caller's list reference itself, so later changes to that list show
     * through here.
     */
    private List<BookComment> mCommends;

    public String getAuthor() {
        return mAuthor;
    }

    public List<BookComment> getCommends() {
        return mCommends;
    }

    public String getContent() {
        return mContent;
    }

    public String getCover() {
        return mCover;
    }

    public String getScore() {
        return mScore;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public void setCommends(List<BookComment> commends) {
        this.mCommends = commends;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }

    public void setScore(String score) {
        this.mScore = score;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    /**
     * Not a static nested class, so each instance belongs to an enclosing RecommendBook and can
     * only be created through one.
     */
    class BookComment {
        private String mAvatar;
        private String mCommend;
        private String mScore;
        private String mUserName;

        public BookComment() {}

        public String getAvatar() {
            return mAvatar;
        }

        public String getCommend() {
            return mCommend;
        }

        public String getUserName() {
            return mUserName;
        }

        public void setAvatar(String avatar) {
            this.mAvatar = avatar;
        }

        public void setCommend(String commend) {
            this.mCommend = commend;
        }

        public void setScore(String score) {
            this.mScore = score;
        }

        public void setUserName(String name) {
            this.mUserName = name;
        }
    }
}
