package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;

/**
 * Stand-in for the native book engine's comic frame: a part of an image of the book shown as a
 * page of its own; it only carries the image's path and the frame's box on it.
 */
public class DkeComicsFrame {
    private final String imagePath;
    private final DkBox boundary;

    public DkeComicsFrame(String imagePath, DkBox boundary) {
        this.imagePath = imagePath;
        this.boundary = boundary;
    }

    public String getComicsImagePath() {
        return imagePath;
    }

    public DkBox getFrameBoundaryOnImage() {
        return boundary;
    }
}
