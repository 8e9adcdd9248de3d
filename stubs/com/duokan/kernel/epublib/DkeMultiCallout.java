package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;

/**
 * Stand-in for a group of callouts on a laid-out EPUB page of the native book engine; it only
 * carries its fields.
 */
public class DkeMultiCallout {

    /** The image that the callouts point into. */
    public DkeHitTestInfo getBaseImageInfo() {
        final DkeHitTestInfo info = new DkeHitTestInfo();
        info.mBoundingBox = new DkBox();
        info.mClipBox = new DkBox();
        info.mPageMatrix = new DkeHitTestInfo.Matrix();
        return info;
    }

    public int getCalloutCount() {
        return 0;
    }

    public DkeCalloutInfo getCalloutInfo(int index) {
        return new DkeCalloutInfo();
    }

    public DkeFlexPage getCalloutCaption(int index) {
        return new DkeFlexPage();
    }

    public DkeFlexPage getCalloutTitle(int index) {
        return new DkeFlexPage();
    }

    public DkBox getNavigationBox() {
        return new DkBox();
    }

    public void recycle() {
    }
}
