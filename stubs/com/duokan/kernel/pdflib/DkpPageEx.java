package com.duokan.kernel.pdflib;

import com.duokan.kernel.DkFlowPosition;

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
}
