/*
 * A Position whose ordering, containment and overlap tests all reduce to comparing the start and
 * end anchors that subclasses supply. Spans include their start and exclude their end for anchors,
 * and ordering looks only at starts.
 */
package app.pdf.layout.page;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * Represents span within the document, defined by an anchor at its start
 * and at its end.
 */
public abstract class Span extends Position {

    public final boolean containsAnchor(Anchor a) {
        Anchor start = getStart();
        Anchor end = getEnd();
        // Half-open test: for a span [10,20), anchor 10 is inside and 20 is not.
        return start.isBeforeOrEqual(a) && end.isAfter(a);
    }

    public final boolean containsSpan(Span s) {
        final Anchor start = getStart();
        final Anchor end = getEnd();
        final Anchor s_start = s.getStart();
        final Anchor s_end = s.getEnd();
        return start.isBeforeOrEqual(s_start) && end.isAfterOrEqual(s_end);
    }

    public final boolean intersect(Span span) {
        final Anchor s1 = getStart();
        final Anchor e1 = getEnd();
        final Anchor s2 = span.getStart();
        final Anchor e2 = span.getEnd();
        // Takes the later start and the earlier end and requires the start to be strictly before
        // the end, so [0,5) and [5,9) do not intersect.
        return (s1.isBefore(s2) ? s2 : s1).isBefore(e1.isBefore(e2) ? e1 : e2);
    }

    public final boolean isAfter(Position pos) {
        if (pos instanceof Anchor) {
            // Only starts are compared; for a non-Anchor argument its start is used and both ends
            // are ignored.
            return getStart().isAfter((Anchor) pos);
        }
        final Span span = (Span) pos;
        return getStart().isAfter(span.getStart());
    }

    public final boolean isBefore(Position pos) {
        if (pos instanceof Anchor) {
            return getStart().isBefore((Anchor) pos);
        }
        final Span span = (Span) pos;
        return getStart().isBefore(span.getStart());
    }

    public boolean isFinite() {
        // A span that reports itself as an end is never finite, whatever its anchors.
        if (!isNotEnd()) return false;
        return getStart().isFinite() && getEnd().isFinite();
    }

    public final boolean isInverted() {
        // Null anchors and empty spans, where the start equals the end, both count as inverted.
        return (getStart() == null) || (getEnd() == null) || getStart().isAfterOrEqual(getEnd());
    }

    public abstract Anchor getStart();

    public abstract Anchor getEnd();

    @Override
    public final boolean equals(Object o) {
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        final Span span = (Span) o;
        if (!getStart().equals(span.getStart())) return false;
        if (!getEnd().equals(span.getEnd())) return false;
        return true;
    }

    /**
     * Serializes the start and end anchors to JSON.
     */
    public JSONObject toJson() {
        final JSONObject jo = new JSONObject();
        try {
            // Each anchor is stored as its getDestination JSON; a JSONException is printed and the
            // partial object is returned.
            jo.put(Strings.decode(""), getStart().getDestination());
            jo.put(Strings.decode(""), getEnd().getDestination());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

}
