package com.duokan.kernel.pdflib;

import com.duokan.kernel.DkFlowPosition;

/**
 * Stand-in for a search hit of the native PDF engine: where the match is and the text around it.
 */
public class DkpSearchResult {
    public DkFlowPosition mMatchStartPos = new DkFlowPosition();
    public DkFlowPosition mMatchEndPos = new DkFlowPosition();
    public String mSnippetText = "";
    public int mStartPosInSnippet;
    public int mEndPosInSnippet;
}
