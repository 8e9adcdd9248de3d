package com.duokan.kernel;

/**
 * Stand-in for the native book engine's point on a page; it only carries the coordinates.
 */
public class DkPos {
    public float mX;
    public float mY;

    public DkPos() {
    }

    public DkPos(float x, float y) {
        mX = x;
        mY = y;
    }
}
