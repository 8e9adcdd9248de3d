/*
 * A position in the text as a single long value, ordered by plain numeric comparison, that
 * serializes to and from a one-field JSON object. Comparing against a Span uses its start for
 * "before" and its end for "after", so an offset inside a span is neither before nor after it.
 */
package app.pdf.render.pagepair;

import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Span;

public class Offset extends PdfContainer {
    public static Offset fromJson(JSONObject json) {
        try {
            // A missing key yields -1 rather than failing; any exception is printed and turns the
            // result into null.
            long value = json.optLong(Strings.decode(""), -1);
            return new Offset(value);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected Offset(long value) { this.offset = value; }

    @Override
    public boolean isStart() { return true; }

    @Override
    public boolean isAt(long epoch) {
        return true;
    }

    @Override
    public boolean isBefore(Position other) {
        // Any Position that is not a Span is cast to Offset, and the offset must lie strictly
        // below the span's start to count as before.
        if (other instanceof Span) {
            return this.isBefore(((Span) other).getStart());
        }
        Offset another = (Offset) other;
        return this.offset < another.offset;
    }

    @Override
    public boolean isEnd() { return false; }

    @Override
    public boolean isAfter(Position other) {
        // Being after a span needs only to reach its end, so an offset equal to the span's end
        // counts as after.
        if (other instanceof Span) {
            return this.isAfterOrEqual(((Span) other).getEnd());
        }
        Offset another = (Offset) other;
        return this.offset > another.offset;
    }

    @Override
    public boolean isFinite() { return true; }

    @Override
    public boolean isUnbounded() { return true; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Offset)) {
            return false;
        }
        Offset another = (Offset) o;
        return this.offset == another.offset;
    }

    @Override
    public JSONObject getDestination() {
        JSONObject json = new JSONObject();
        try {
            // The same decoded key as fromJson is used, so the JSON round-trips; toString prints
            // this object.
            json.put(Strings.decode(""), this.getValue());
        } catch (Exception e) {
            assert false;
            e.printStackTrace();
        }
        return json;
    }

    public long getValue() {
        return this.offset;
    }

    @Override
    public String toString() {
        return this.getDestination().toString();
    }

    private final long offset;
}
