package com.duokan.kernel.pdflib;

/**
 * Stand-in for an outline entry of the native PDF engine (title and target page).
 */
public class DkpOutlineItem {
    public String mTitle = "";
    public long mPageNum;
}
