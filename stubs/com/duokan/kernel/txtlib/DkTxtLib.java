package com.duokan.kernel.txtlib;

/**
 * Stand-in for the native engine's TXT library. The engine is not rebuilt: every document opens
 * as an empty book and fonts are only noted.
 */
public class DkTxtLib {

    public void initialize(String kernelDirectory) {
    }

    /** A handle for the opened text document; non-zero, as every document opens (empty). */
    public long openDocument(String path, String tempDirectory) {
        return 1L;
    }

    public void registerFont(String name, String path) {
    }

    public void setDefaultFont(String font, int charset) {
    }

    public void setBackupFont(String font) {
    }

    public void setUseBookStyle(boolean useBookStyle) {
    }
}
