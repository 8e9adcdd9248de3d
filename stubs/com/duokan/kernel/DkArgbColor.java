package com.duokan.kernel;

/**
 * Stand-in for the native book engine's colour: the alpha, red, green and blue parts of an ARGB
 * colour; it only carries them.
 */
public class DkArgbColor {
    public int mAlpha;
    public int mRed;
    public int mGreen;
    public int mBlue;

    public DkArgbColor() {
    }

    public DkArgbColor(int argb) {
        mAlpha = (argb >>> 24) & 0xff;
        mRed = (argb >> 16) & 0xff;
        mGreen = (argb >> 8) & 0xff;
        mBlue = argb & 0xff;
    }
}
