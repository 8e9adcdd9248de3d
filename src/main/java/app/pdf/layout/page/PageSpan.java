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
        // Busy is read from isEnd, so a kind of page whose isEnd is always false is never busy.
        return isEnd();
    }

    /**
     * Whether the page shows any part of the given range.
     */
    public boolean overlaps(Range range) {
        // A null or empty range never overlaps, so intersect is only asked about a range with
        // content.
        return range != null && !range.isEmpty() && intersect(range);
    }

    /** The chapter that the page starts in and the paragraph of it where the page ends (0 where its points have none). */
    public com.app.reader.model.layout.selection.SpanRange getPrimary() {
        Anchor start = getStart();
        Anchor end = getEnd();
        // A point that is not a flow position counts as 0, both for the chapter and for the
        // paragraph.
        return new com.app.reader.model.layout.selection.SpanRange(
                start instanceof app.document.view.spread.FlowPosition ? ((app.document.view.spread.FlowPosition) start).getChapterIndex() : 0,
                end instanceof app.document.view.spread.FlowPosition ? ((app.document.view.spread.FlowPosition) end).getParaIndex() : 0);
    }
}
