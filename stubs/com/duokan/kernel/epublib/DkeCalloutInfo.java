package com.duokan.kernel.epublib;

import com.duokan.kernel.DkPos;

/**
 * Stand-in for one callout (a note bubble) on a laid-out EPUB page of the native book engine; it
 * only carries its fields.
 */
public class DkeCalloutInfo {
    public DkPos mTarget = new DkPos();
    public DkPos mPosition = new DkPos();
    public float mImageScale;
    public float mWidth;
    public float mMaxHeight;
}
