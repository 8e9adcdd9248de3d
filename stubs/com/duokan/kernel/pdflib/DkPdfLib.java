package com.duokan.kernel.pdflib;

/**
 * Stand-in for the native engine's PDF library. The engine is not rebuilt: every document opens
 * as an empty book and fonts are only noted.
 */
public class DkPdfLib {

    public DkpBook openBook(String path) {
        return new DkpBook();
    }

    public void registerFont(String name, String path) {
    }

    public void setUseBookStyle(boolean useBookStyle) {
    }
}
