package app.pdf.layout.page;

/**
 * An open document as the reader sees it. The common work of loading, closing, listeners and
 * text extraction is done by {@link PageRange}, which the document kinds extend.
 */
public abstract class DocumentModel {
    private final PageDescriptor layoutInfo = new PageDescriptor();
    private final LayoutInfo viewport = new LayoutInfo();

    /** The page layout the document is laid out with (a kind may keep its own). */
    public PageDescriptor getLayoutInfo() {
        // Returns the same object on every call, so changes made to it are seen by the document.
        return layoutInfo;
    }

    /** The page at the position, laid out where it was not yet (null: none here). */
    public PageLink resolvePosition(Position position) {
        // Null here; callers must treat it as no page.
        return null;
    }

    /** How its pages are drawn (a kind may keep its own). */
    public LayoutInfo getViewport() {
        return viewport;
    }
}
