package app.document.view.spread;

import app.pdf.layout.page.DocumentModel;

/**
 * The document model of a reflowed (EPUB) book.
 */
public abstract class EpubDocument extends DocumentModel {

    /** A position in the book by chapter, paragraph and atom (character) index. */
    public static FlowPosition createPosition(long chapterIndex, long paraIndex, long atomIndex) {
        return new FlowPosition(chapterIndex, paraIndex, atomIndex);
    }
}
