package com.duokan.kernel;

/**
 * Stand-in for the native book engine's box (two corners); it only carries the coordinates.
 */
public class DkBox {
    public float mX0;
    public float mY0;
    public float mX1;
    public float mY1;
}
