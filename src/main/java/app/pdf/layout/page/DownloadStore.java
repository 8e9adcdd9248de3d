package app.pdf.layout.page;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.pdflib.DkpBook;
import com.duokan.kernel.pdflib.DkpFlowParserOption;

import app.pdf.reader.layout.page.flow.PageRange;

/**
 * Turns the PDF document's own values into the native engine's: layout options into reflow
 * options, and positions and pages into the engine's page numbers, which start at 1.
 */
public final class DownloadStore {

    private DownloadStore() {
    }

    public static DkpFlowParserOption toParserOption(CacheKey options) {
        DkpFlowParserOption option = new DkpFlowParserOption();
        // The page box covers the whole page from the origin. The padding box is the page inset by
        // the padding on each side: a 600x800 page with 20 on every side gives 20,20 to 580,780.
        option.mPageBox = box(0, 0, options.pageWidth, options.pageHeight);
        option.mPaddingBox = box(options.padding.left, options.padding.top,
                options.pageWidth - options.padding.right, options.pageHeight - options.padding.bottom);
        // A scale of 0 or less leaves the engine's own font scale.
        if (options.textScale > 0.0) option.mFontScale = options.textScale;
        return option;
    }

    /** The page number holding the position; a chapter of a PDF is one page. */
    static long toPageIndex(DkpBook book, BookItem position) {
        return clamp(book, position.getChapterIndex() + 1L);
    }

    /** The page number of a page: where it starts once laid out, else its anchor moved by its offset. */
    static long toPageIndex(DkpBook book, PageRange page) {
        // The laid-out start is used only once the page is ready. Before that the anchor is moved
        // by the offset: chapter 4 with offset 2 gives page 7.
        if (page.isReady() && page.getStart() != null) return clamp(book, page.getStart().getChapterIndex() + 1L);
        return clamp(book, page.chapterIndex + page.pageOffset + 1L);
    }

    /** The page drawables' name for {@link #toPageIndex(DkpBook, PageRange)}. */
    public static long toPageNumber(DkpBook book, PageRange page) {
        return toPageIndex(book, page);
    }

    /** The engine's position of a point; the engine's chapters start at 1. */
    public static DkFlowPosition toFlowPosition(BookItem position) {
        return new DkFlowPosition(position.getChapterIndex() + 1L, position.getParaIndex(), position.getAtomIndex());
    }

    /** The point at the engine's position. */
    public static BookItem toBookItem(DkFlowPosition position) {
        // The reverse of toFlowPosition: the engine's chapter 1 becomes chapter 0.
        return new BookItem(position.mChapterIndex - 1L, position.mParaIndex, position.mAtomIndex);
    }

    /** The text between two of the engine's positions. */
    public static TextRange toTextSelection(DkFlowPosition start, DkFlowPosition end) {
        return new TextRange(toBookItem(start), toBookItem(end));
    }

    private static long clamp(DkpBook book, long pageNumber) {
        // Kept within 1 to the page count. A book with no pages still gives 1, so index -1 or one
        // past the end never gives 0 or a page beyond the book.
        return Math.max(1L, Math.min(pageNumber, Math.max(1L, book.getPageCount())));
    }

    private static DkBox box(float x0, float y0, float x1, float y1) {
        DkBox box = new DkBox();
        box.mX0 = x0;
        box.mY0 = y0;
        box.mX1 = x1;
        box.mY1 = y1;
        return box;
    }
}
