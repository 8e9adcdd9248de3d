package app.api.book;

import app.document.view.spread.FlowPosition;

/** One of the user's own ideas on a book: the passage, the text and whether others may see it. */
public class IdeaDetail {
    public String mIdeaId = "";
    public String mIdeaDataId = "";
    public long mModifyTime = 0;
    public long mCreateTime = 0;
    /**
     * The anchors start null until set; the text fields start empty and the times at zero.
     */
    public FlowPosition mStartAnchor;
    public FlowPosition mEndAnchor;
    public String mSample = "";
    public String mNoteText = "";
    public boolean mIsPublic = false;
}
