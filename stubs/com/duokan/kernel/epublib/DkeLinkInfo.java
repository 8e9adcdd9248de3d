package com.duokan.kernel.epublib;

/**
 * Stand-in for a link on a laid-out EPUB page of the native book engine; it only carries its
 * fields.
 */
public class DkeLinkInfo {
    /** 1 for a link into the book. */
    public int mLinkType;
    public String mLinkTarget;
    public String mLinkAnchor;
    public int mFileType;
}
