package app.api.book;

import android.util.Pair;

import java.util.LinkedList;

import app.document.view.spread.FlowPosition;

/** A reader's idea on a passage of a book, as others see it: who wrote it, its likes and comments. */
public class IdeaItem {
    /** The idea's author. */
    public static class User {
        public String mNickName = "";
        public String mIconUrl = "";
        public boolean mIsVip = false;
    }

    /**
     * The text fields start empty and the counts at zero; the anchors start null.
     */
    public String mIdeaId = "";
    public String mIdeaDataId = "";
    public long mModifyTime = 0;
    public FlowPosition mStartAnchor;
    public FlowPosition mEndAnchor;
    public String mRefContent = "";
    public String mIdeaContent = "";
    /**
     * Final, so the user is always present and is filled in place.
     */
    public final User mUser = new User();
    public int mLikeCount = 0;
    public int mCommentCount = 0;
    /** The comments, as (user, text). */
    public LinkedList<Pair<String, String>> mIdeaComments = new LinkedList<>();
    public boolean mLiked = false;
}
