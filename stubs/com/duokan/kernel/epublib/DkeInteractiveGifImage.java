package com.duokan.kernel.epublib;

import com.duokan.kernel.DkAtomRenderOption;
import com.duokan.kernel.DkBox;

/**
 * Stand-in for an animated image on a laid-out EPUB page of the native book engine; it only
 * carries its fields.
 */
public class DkeInteractiveGifImage {

    public DkBox getBoundingBox() {
        return new DkBox();
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getFrameCount() {
        return 0;
    }

    /** How long a frame shows, in milliseconds. */
    public int getDuration(int index) {
        return 0;
    }

    public void render(int index, DkAtomRenderOption option) {
    }

    public String getMainTitle() {
        return "";
    }

    public String getSubTitle() {
        return "";
    }
}
