/*
 * Holds a fixed point of three longs (chapter, page in chapter, third index) and orders points
 * field by field, so the chapter decides first, then the page, then the third index. Equality and
 * the hash follow that ordering, and comparisons with a span use its start for before and its end
 * for after. A point is written to JSON by getDestination and read back by fromJson.
 */
package app.render.tiles;

import org.json.JSONException;
import org.json.JSONObject;

import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Span;
import app.reader.core.util.Strings;

/**
 * A point in a document of picture pages: the chapter (from 0), the page within the chapter and
 * a third index within the page. Points are ordered by chapter, then page, then the third index.
 */
public class TriplePosition extends PdfContainer {

    private final long primary;
    private final long secondary;
    private final long tertiary;

    public TriplePosition(long primary, long secondary, long tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /** The point that {@link #getDestination()} wrote. */
    public static TriplePosition fromJson(JSONObject object) {
        // Any field absent from the object reads as 0, as optLong gives.
        return new TriplePosition(object.optLong(Strings.decode("")), object.optLong(Strings.decode("")),
                object.optLong(Strings.decode("")));
    }

    public long getPrimary() {
        return primary;
    }

    public long getSecondary() {
        return secondary;
    }

    public long getTertiary() {
        return tertiary;
    }

    /** The pages views' names: the chapter, the page in it, and the index within the page. */
    public long getStart() {
        return primary;
    }

    public long getPage() {
        return secondary;
    }

    public long getEnd() {
        return tertiary;
    }

    private int compareTo(TriplePosition other) {
        // For example, (1, 5, 0) precedes (2, 0, 0) because the chapters differ, while (2, 0, 3)
        // precedes (2, 0, 7) only on the third index.
        if (primary != other.primary) return Long.compare(primary, other.primary);
        if (secondary != other.secondary) return Long.compare(secondary, other.secondary);
        return Long.compare(tertiary, other.tertiary);
    }

    @Override
    public JSONObject getDestination() {
        JSONObject object = new JSONObject();
        try {
            object.put(Strings.decode(""), primary);
            object.put(Strings.decode(""), secondary);
            object.put(Strings.decode(""), tertiary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public boolean isStart() {
        return true;
    }

    @Override
    public boolean isAt(long displayPage) {
        return primary == displayPage;
    }

    @Override
    public boolean isBefore(Position pos) {
        // Before a span means strictly before its start; any position that is not a span must be a
        // TriplePosition for the cast.
        if (pos instanceof Span) return isBefore(((Span) pos).getStart());
        return compareTo((TriplePosition) pos) < 0;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public boolean isAfter(Position pos) {
        // After a span means at or after its end, the point where the span stops.
        if (pos instanceof Span) return isAfterOrEqual(((Span) pos).getEnd());
        return compareTo((TriplePosition) pos) > 0;
    }

    @Override
    public boolean isFinite() {
        return true;
    }

    @Override
    public boolean isUnbounded() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TriplePosition)) return false;
        return compareTo((TriplePosition) o) == 0;
    }

    @Override
    public int hashCode() {
        // The multipliers 961 (31 squared) and 31 weigh the fields apart; equal points have equal
        // fields, so they hash alike.
        return Long.hashCode(primary) * 961 + Long.hashCode(secondary) * 31 + Long.hashCode(tertiary);
    }
}
