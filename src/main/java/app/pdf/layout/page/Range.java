package app.pdf.layout.page;

/**
 * A range of the document's text between two anchors.
 */
public abstract class Range extends Span {

    /**
     * A range whose end is not after its start holds no text.
     */
    public boolean isEmpty() {
        return isInverted();
    }

    /**
     * The part of this range that lies in that one. A kind of range that can make new ranges of
     * its anchors cuts them; the others give back this range when the two meet and that one
     * (empty or not) when they don't.
     */
    public Range intersect(Range that) {
        // Nothing is cut here. The result is always this range or that one, never a new range.
        return intersect((Span) that) ? this : that;
    }

    /** Whether this range starts where that one ends or after. */
    public boolean follows(Range that) {
        return getStart().isAfterOrEqual(that.getEnd());
    }

    /**
     * The range from the earlier start to the later end. A kind of range that can make new
     * ranges of its anchors joins them; the others give back the one that holds the other, else
     * this range.
     */
    public Range union(Range that) {
        // Gives that range only when it holds this one. Otherwise it gives this range, even when
        // neither holds the other.
        return that.containsSpan(this) ? that : this;
    }
}
