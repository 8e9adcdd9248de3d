package app.pdf.render.pagepair;

import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.Selection;

/**
 * A stretch of text of a plain-text book, from one character offset to another; the empty one
 * runs from 0 to 0.
 */
public class PageImage extends Selection {
    private final Offset start;
    private final Offset end;

    public PageImage() {
        // Both ends at offset 0: the empty stretch.
        this(new Offset(0), new Offset(0));
    }

    public PageImage(Offset start, Offset end) {
        this.start = start;
        this.end = end;
    }

    /** The text that both hold; the first one when either is empty. */
    public static PageImage intersect(PageImage a, PageImage b) {
        // An inverted stretch counts as empty here, and a comes back unchanged even when only b is
        // inverted.
        if (a.isInverted() || b.isInverted()) {
            return a;
        }
        // What both hold starts at the later start and ends at the earlier end.
        final Offset from = a.start.isBefore(b.start) ? b.start : a.start;
        final Offset to = a.end.isBefore(b.end) ? a.end : b.end;
        return new PageImage(from, to);
    }

    /** The text from the earlier start to the later end; an empty one adds nothing. */
    public static PageImage union(PageImage a, PageImage b) {
        if (a.isInverted()) {
            return b;
        }
        if (b.isInverted()) {
            return a;
        }
        // The union runs from the earlier start to the later end, taking in any gap between the
        // two.
        final Offset from = a.start.isBefore(b.start) ? a.start : b.start;
        final Offset to = a.end.isAfter(b.end) ? a.end : b.end;
        return new PageImage(from, to);
    }

    @Override
    public Selection intersect(Selection other) {
        // The other selection must be a PageImage; any other kind fails the cast.
        return intersect(this, (PageImage) other);
    }

    @Override
    public Selection union(Selection other) {
        return union(this, (PageImage) other);
    }

    @Override
    public boolean isStart() {
        return true;
    }

    @Override
    public boolean isAt(long timeout) {
        return true;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public boolean isUnbounded() {
        return true;
    }

    @Override
    public Anchor getStart() {
        return start;
    }

    @Override
    public Anchor getEnd() {
        return end;
    }
}
