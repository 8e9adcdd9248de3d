package com.duokan.kernel;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Stand-in for the native book engine's box (two corners); it only carries the coordinates.
 */
public class DkBox {
    public float mX0;
    public float mY0;
    public float mX1;
    public float mY1;

    public DkBox() {
    }

    public DkBox(float x0, float y0, float x1, float y1) {
        mX0 = x0;
        mY0 = y0;
        mX1 = x1;
        mY1 = y1;
    }

    public RectF toRectF() {
        return new RectF(mX0, mY0, mX1, mY1);
    }

    /** The box rounded out to whole pixels. */
    public Rect toRect() {
        return new Rect((int) Math.floor(mX0), (int) Math.floor(mY0), (int) Math.ceil(mX1), (int) Math.ceil(mY1));
    }
}
