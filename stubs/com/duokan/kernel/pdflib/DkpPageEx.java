package com.duokan.kernel.pdflib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkPos;

/**
 * Stand-in for a laid-out page of the native PDF engine: the flow positions where it starts and
 * ends.
 */
public class DkpPageEx {
    private final DkFlowPosition start;
    private final DkFlowPosition end;

    public DkpPageEx(DkFlowPosition start, DkFlowPosition end) {
        this.start = start;
        this.end = end;
    }

    public DkFlowPosition getPageStartPos() {
        return start;
    }

    public DkFlowPosition getPageEndPos() {
        return end;
    }

    /** The two ends of the text between the points; both where the page starts, as it has no text. */
    public DkFlowPosition[] getSelectionRange(DkPos from, DkPos to) {
        return new DkFlowPosition[] { start, start };
    }

    /** The two ends of the word at the point; both where the page starts, as it has no text. */
    public DkFlowPosition[] hitTestTextRange(DkPos point) {
        return new DkFlowPosition[] { start, start };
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
