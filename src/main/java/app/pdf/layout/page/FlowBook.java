package app.pdf.layout.page;

import com.duokan.kernel.pdflib.DkpBook;

import java.io.File;

/**
 * An opened PDF book, counted by its users: the engine's book for fixed pages and a second one
 * for reflowed pages, with its file, outline and page map. A chapter of a PDF is one page.
 */
public abstract class FlowBook {

    public abstract File getFile();

    public abstract long getFileLength();

    public abstract BookContext getSource();

    public abstract OutlineTree getOutline();

    public abstract PageMap getPageMap();

    /**
     * Each call is to be matched by one release, since the books are closed when the last user
     * lets go.
     */
    public abstract void addRef();

    /** Closes the engine's books when the last user lets go. */
    public abstract void release();

    public abstract DkpBook getFixedBook();

    public abstract DkpBook getFlowBook();

    /**
     * Each PDF page is one chapter, so the chapter count is the fixed book's page count.
     */
    public long getChapterCount() {
        return getFixedBook().getPageCount();
    }

    /** The page drawables' name for {@link #getFixedBook()}. */
    public DkpBook getFixedPages() {
        return getFixedBook();
    }

    /** The page drawables' name for {@link #getFlowBook()}. */
    public DkpBook getFlowPages() {
        return getFlowBook();
    }
}
