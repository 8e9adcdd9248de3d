package com.duokan.kernel;

import android.graphics.Bitmap;

/**
 * Stand-in for the native book engine's render target of a fixed page: the bitmap to draw into,
 * the part of the page it shows, the page number and the scale; it only carries them.
 */
public class DkRenderInfo {
    public Bitmap mBitmap;
    public DkBox mPageRect;
    public long mPageNum;
    public float mScale;
}
