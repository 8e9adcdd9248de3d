package com.duokan.kernel.epublib;

import com.duokan.kernel.DkFlowPosition;

/**
 * Stand-in for an EPUB book opened by the native engine; its chapters are empty.
 */
public class DkeBook {

    /** Start and end byte offset of a chapter; empty chapters start and end at 0. */
    public long[] getChapterOffsetRange(long chapterIndex) {
        return new long[] { 0L, 0L };
    }

    public DkFlowPosition[] getFlowPositionRange(long startChapter, long startOffset, long endChapter, long endOffset) {
        return new DkFlowPosition[] { new DkFlowPosition(), new DkFlowPosition() };
    }
}
