package com.duokan.kernel.epublib;

/**
 * Stand-in for an EPUB book opened from a file by the native book engine; the stand-in opens it
 * empty.
 */
public class DkeBookEx extends DkeBook {

    public DkeBookEx(String path, String tempDirectory, DkeBook.Callback callback, byte[][] fontData) {
    }

    public DkeBookEx(String path, String[] pairs, String user, String key, String tempDirectory, boolean useCache) {
    }
}
