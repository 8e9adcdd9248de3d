package com.duokan.kernel.epublib;

import com.duokan.kernel.DkFlowPosition;

/**
 * Stand-in for the native book engine's result of looking for a stored text again in a book; the
 * stand-in finds nothing.
 */
public class DkeFuzzyMatchResult {
    public DkFlowPosition mStartPos = new DkFlowPosition();
    public DkFlowPosition mEndPos = new DkFlowPosition();
    public long mStartOffset;
    public long mEndOffset;

    /** Whether no text was found. */
    public boolean isEmpty() {
        return true;
    }
}
