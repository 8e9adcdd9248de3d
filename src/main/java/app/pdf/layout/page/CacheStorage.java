package app.pdf.layout.page;

import java.io.File;

/**
 * An opened book file shared by a document's layout tasks; it is counted, and the last release
 * closes it.
 */
public interface CacheStorage {

    File getFile();

    long getSize();

    BookContext getContext();

    OutlineTree getOutline();

    PageMap getPageMap();

    /**
     * Each retain must be matched by one release.
     */
    void retain();

    void release();
}
