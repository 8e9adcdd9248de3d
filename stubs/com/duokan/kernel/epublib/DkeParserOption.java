package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;

/**
 * Stand-in for the native book engine's options for laying out one chapter of an EPUB book; it
 * only carries them.
 */
public class DkeParserOption {
    public DkBox mPageBox;
    public DkBox mPaddingBox;
    public int mPageTableMode;
    public long mChapterIndex;
    /** How many filler pages the chapter gets. */
    public int mStuffings;
    /** How far pictures may run past the page's edges, in pixels. */
    public int mBleed;
}
