package app.document.view.spread;

import java.util.List;

import app.document.view.layout.page.DocumentItem;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.PageSpan;

/**
 * The document model of a reflowed (EPUB) book: one of the reader's documents.
 */
public abstract class EpubDocument extends PageRange {
    /** The pages of a chapter as laid out so far. */
    public abstract long getChapterPageCount(long chapterIndex);


    /** A position in the book by chapter, paragraph and atom (character) index. */
    public static FlowPosition createPosition(long chapterIndex, long paraIndex, long atomIndex) {
        // Each call makes a new position; the indices are not checked here.
        return new FlowPosition(chapterIndex, paraIndex, atomIndex);
    }

    /** The page span that starts at a position of the book; it is laid out when first asked for. */
    public abstract PageSpan createLocation(FlowPosition position);

    /** The span of a part of a chapter, by the id that the book's table of contents gives it. */
    public abstract PageSpan createPortionLocation(long chapterIndex, String portionId);

    /** The comic frames of a chapter, each covering the part of the chapter that its image is. */
    public abstract List<app.reader.core.document.layout.Annotation> getComicsFrames(long chapterIndex);

    /** Whether the document has laid out the given span, so its start and end are known. */
    public abstract boolean containsItem(DocumentItem item);
}
