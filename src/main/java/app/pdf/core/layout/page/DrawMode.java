package app.pdf.core.layout.page;

/**
 * How a document's pages are fitted into the view; NONE leaves them as laid out.
 */
public enum DrawMode {
    /**
     * This is the only mode, so every document keeps its laid-out pages.
     */
    NONE
}
