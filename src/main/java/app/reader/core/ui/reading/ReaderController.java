package app.reader.core.ui.reading;

import app.document.view.spread.LayoutNode;

/**
 * The EPUB reader as a chapter's page asks it: buy a chapter, and the reader's error code for a
 * part of a page (a resource of the chapter that could not be had).
 */
public interface ReaderController {
    /**
     * The chapter index is a long.
     */
    void buyChapter(long chapterIndex);

    /**
     * The code's meaning is the reader's.
     */
    int resolveCode(LayoutNode node);
}
