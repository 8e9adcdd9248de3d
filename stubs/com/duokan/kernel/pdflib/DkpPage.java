package com.duokan.kernel.pdflib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for a fixed page of the native PDF engine, opened by its page number. The engine is
 * not rebuilt: the page has no text, so every text range is empty and covers no box.
 */
public class DkpPage {
    private final long pageNumber;

    public DkpPage(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    /** The two ends of the text between the points; both where the page starts, as it has no text. */
    public DkFlowPosition[] getSelectionRange(DkPos from, DkPos to) {
        return new DkFlowPosition[] { new DkFlowPosition(pageNumber, 0L, 0L), new DkFlowPosition(pageNumber, 0L, 0L) };
    }

    /** The two ends of the word at the point; both where the page starts, as it has no text. */
    public DkFlowPosition[] hitTestTextRange(DkPos point) {
        return new DkFlowPosition[] { new DkFlowPosition(pageNumber, 0L, 0L), new DkFlowPosition(pageNumber, 0L, 0L) };
    }

    /** The position of each character; none. */
    public DkFlowPosition[] getCharPositions() {
        return new DkFlowPosition[0];
    }

    public CharSequence getChars() {
        return "";
    }

    public String getTextContentOfRange(DkFlowPosition from, DkFlowPosition to) {
        return "";
    }

    /** The boxes that the text between the positions covers; none. */
    public DkBox[] getTextRects(DkFlowPosition from, DkFlowPosition to) {
        return new DkBox[0];
    }
}
