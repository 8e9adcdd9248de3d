package com.duokan.kernel.pdflib;

import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.DkFlowRenderOption;
import com.duokan.kernel.DkRenderInfo;

/**
 * Stand-in for a PDF book opened by the native engine. It has no pages: there is no page to
 * acquire, no outline and nothing to find.
 */
public class DkpBook {

    public int getPageCount() {
        return 0;
    }

    public int getPageWidth(long pageNumber) {
        return 0;
    }

    public int getPageHeight(long pageNumber) {
        return 0;
    }

    public DkpPage acquireFixedPage(long pageNumber) {
        return new DkpPage(pageNumber);
    }

    public void releaseFixedPage(long pageNumber) {
    }

    /** The two ends of a fixed page as flow positions; both zero, as no page has content. */
    public DkFlowPosition[] parseFixedPage(long pageNumber) {
        return new DkFlowPosition[] { new DkFlowPosition(), new DkFlowPosition() };
    }

    public DkpPageEx acquireFlowPage(DkFlowPosition position, DkpFlowParserOption option, int flags) {
        return null;
    }

    public void releaseFlowPage(DkpPageEx page) {
    }

    public void releaseFlowPage(DkFlowPosition position, DkpFlowParserOption option) {
    }

    public DkpPageEx acquireFlowPage(DkFlowPosition position, DkpFlowParserOption option) {
        return acquireFlowPage(position, option, 0);
    }

    /** Draws the part of a fixed page that the info names into its bitmap; nothing to draw. */
    public void renderFixedPage(DkRenderInfo info) {
    }

    /** Draws the laid-out page at the position into the option's bitmap; nothing to draw. */
    public void renderFlowPage(DkFlowRenderOption option, DkFlowPosition position, DkpFlowParserOption parserOption) {
    }

    public void setDefaultFont(String font, int charset) {
    }

    public DkpOutlineItem[] getChildOutlineItems(long parentIndex) {
        return new DkpOutlineItem[0];
    }

    public DkpSearchResult[] findTextInPage(long pageNumber, String text, int maxResults) {
        return new DkpSearchResult[0];
    }

    public void close() {
    }
}
