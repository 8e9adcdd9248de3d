package app.pdf.layout.page;

/**
 * The span of the document that one page shows.
 */
public abstract class PageSpan extends PageLink {

    /**
     * A page with no content: its end is not after its start.
     */
    public boolean isEmpty() {
        return isInverted();
    }

    /**
     * A page whose layout is still on its way: its span is not known yet.
     */
    public boolean isBusy() {
        return isEnd();
    }

    /**
     * Whether the page shows any part of the given range.
     */
    public boolean overlaps(Range range) {
        return range != null && !range.isEmpty() && intersect(range);
    }
}
