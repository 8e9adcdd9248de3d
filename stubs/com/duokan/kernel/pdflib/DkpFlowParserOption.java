package com.duokan.kernel.pdflib;

import com.duokan.kernel.DkBox;

/**
 * Stand-in for the native PDF engine's reflow options: the page and padding boxes, the text
 * scale and line spacing.
 */
public class DkpFlowParserOption {
    public DkBox mPageBox = new DkBox();
    public DkBox mPaddingBox = new DkBox();
    public double mFontScale = 1.0;
    public double mLineGap = 1.0;
}
