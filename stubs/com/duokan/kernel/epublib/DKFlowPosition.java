package com.duokan.kernel.epublib;

/**
 * Stand-in for the native book engine's position of a table-of-contents entry (chapter, paragraph,
 * atom); it only carries the three indices.
 */
public class DKFlowPosition {
    public long chapterIndex;
    public long paraIndex;
    public long atomIndex;
}
