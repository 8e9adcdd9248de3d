package com.duokan.kernel;

import android.graphics.Bitmap;

/**
 * Stand-in for the native book engine's options for drawing one atom (an image or a piece of a
 * page) alone; it only carries them.
 */
public class DkAtomRenderOption {
    public int mWidth;
    public int mHeight;
    public float mScale = 1f;
    public Bitmap mBitmap;
}
