package com.duokan.kernel;

/**
 * Stand-in for the native book engine's search snippet: the text around a match and where the
 * match starts and ends in it.
 */
public class DkFindTextSnippet {
    public String mSnippetText = "";
    public int mMatchStartPos;
    public int mMatchEndPos;
}
