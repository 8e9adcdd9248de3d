package app.render.tiles;

import app.pdf.layout.page.Range;

/**
 * A part of a document of picture pages between two points; without points it is the empty
 * range.
 */
public class Interval extends Range {

    private final TriplePosition start;
    private final TriplePosition end;

    public Interval() {
        // Both points null: the empty range.
        this(null, null);
    }

    public Interval(TriplePosition start, TriplePosition end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public TriplePosition getStart() {
        return start;
    }

    @Override
    public TriplePosition getEnd() {
        return end;
    }

    @Override
    public boolean isStart() {
        return true;
    }

    @Override
    public boolean isAt(long displayPage) {
        return false;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public boolean isUnbounded() {
        // True only when both points are given; the empty range gives false.
        return start != null && end != null;
    }
}
