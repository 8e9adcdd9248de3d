package com.duokan.kernel;

/**
 * Stand-in for the native book engine's point on a page; it only carries the coordinates.
 */
public class DkPos {
    public float mX;
    public float mY;
}
