package com.duokan.kernel.txtlib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for a laid-out page of the native TXT engine; with an empty book it is the one empty
 * page, both before the first and after the last.
 */
public class DktPage {

    public long getOffsetInByte() {
        return 0L;
    }

    public long getSizeInByte() {
        return 0L;
    }

    public boolean isBeforeFirstPage() {
        return true;
    }

    public boolean isAfterLastPage() {
        return true;
    }

    /** Draws the page into the option's bitmap; the empty page draws nothing. */
    public void render(DkFlowRenderOption option) {
    }

    public String getTextContent() {
        return "";
    }

    public String getTextContentOfRange(long start, long end) {
        return "";
    }

    /** The boxes of the text between two byte offsets; the empty page has none. */
    public DkBox[] getTextRects(long start, long end) {
        return new DkBox[0];
    }

    /** The start and end offset of the text selected between two points; none on the empty page. */
    public long[] getSelectionRange(DkPos start, DkPos end) {
        return new long[0];
    }

    /** The start and end offset of the text (a word, by mode) at a point; none on the empty page. */
    public long[] hitTestTextRangeByMode(DkPos pos, int mode) {
        return new long[0];
    }

    /** The byte offset of each character of the page. */
    public long[] getCharPositions() {
        return new long[0];
    }
}
