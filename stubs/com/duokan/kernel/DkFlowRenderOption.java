package com.duokan.kernel;

import android.graphics.Bitmap;

/**
 * Stand-in for the native book engine's render target of a laid-out page: the bitmap to draw
 * into and its size; it only carries them.
 */
public class DkFlowRenderOption {
    public int mWidth;
    public int mHeight;
    public Bitmap mBitmap;
    /** The colour that the page is drawn in at night, and whether night and dark backgrounds
     * are drawn for; the text colour, or null for the book's own. */
    public DkArgbColor mNightColor;
    public boolean mOptimizeForNight;
    public boolean mOptimizeForDarkBackground;
    public DkArgbColor mTextColor;
}
