package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;

/**
 * Stand-in for a block of preformatted text on a laid-out EPUB page of the native book engine; it
 * only carries its fields.
 */
public class DkePreText {
    public DkFlowPosition mStartPos;
    public DkFlowPosition mEndPos;
    public DkBox mBoundingBox;
    public int mMaxWidth;
    public DkeFlexPage mPrePage;
}
