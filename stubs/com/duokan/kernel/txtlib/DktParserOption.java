package com.duokan.kernel.txtlib;

import com.duokan.kernel.DkBox;

/**
 * Stand-in for the native TXT engine's layout options: page and padding boxes, how to measure
 * and the bleed.
 */
public class DktParserOption {
    public DkBox mPageBox;
    public DkBox mPaddingBox;
    public int mMeasureType;
    public boolean mBleed;
}
