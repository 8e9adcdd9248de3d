package app.pdf.core.layout.page;

/**
 * The direction in which a document's pages follow each other.
 */
public enum ScrollDirection {
    /**
     * This is the only direction: pages follow one another downward.
     */
    TOP_TO_BOTTOM
}
