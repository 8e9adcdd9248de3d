/*
 * Holds a fixed point in a PDF document as three long indices and orders points lexicographically,
 * chapter first. It converts to the engine's DkFlowPosition by shifting the chapter so that it
 * starts at 1. It writes itself to JSON through getDestination and is read back with fromJson.
 * Comparisons against a Span use that span's start or end, so a point can be tested against a
 * range.
 */
package app.pdf.layout.page;

import com.duokan.kernel.DkFlowPosition;
import com.duokan.kernel.pdflib.DkpBook;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * A point in a PDF document: the chapter (for a PDF, the page, from 0), the paragraph and the
 * atom within it. Points are ordered by chapter, then paragraph, then atom.
 */
public class BookItem extends PdfContainer {

    private final long chapterIndex;
    private final long paraIndex;
    private final long atomIndex;

    public BookItem(long chapterIndex, long paraIndex, long atomIndex) {
        this.chapterIndex = chapterIndex;
        this.paraIndex = paraIndex;
        this.atomIndex = atomIndex;
    }

    /** The point that {@link #getDestination()} wrote. */
    public static BookItem fromJson(JSONObject object) {
        // Missing keys read as 0, so an object without them gives the first atom of the first
        // paragraph on the first page.
        return new BookItem(object.optLong(Strings.decode("")), object.optLong(Strings.decode("")),
                object.optLong(Strings.decode("")));
    }

    public long getChapterIndex() {
        return chapterIndex;
    }

    public long getParaIndex() {
        return paraIndex;
    }

    public long getAtomIndex() {
        return atomIndex;
    }

    /** The engine's position, whose chapters start at 1. */
    public DkFlowPosition toFlowPosition(DkpBook book) {
        // Chapter 0 here becomes chapter 1 for the engine, so (2, 4, 7) becomes (3, 4, 7).
        return new DkFlowPosition(chapterIndex + 1L, paraIndex, atomIndex);
    }

    /** The page drawables' name for {@link #toFlowPosition(DkpBook)}. */
    public DkFlowPosition toKernel(DkpBook book) {
        return toFlowPosition(book);
    }

    private int compareTo(BookItem other) {
        // Long.compare avoids the overflow that subtracting the longs could cause; an equal index
        // falls through to the next one.
        if (chapterIndex != other.chapterIndex) return Long.compare(chapterIndex, other.chapterIndex);
        if (paraIndex != other.paraIndex) return Long.compare(paraIndex, other.paraIndex);
        return Long.compare(atomIndex, other.atomIndex);
    }

    @Override
    public JSONObject getDestination() {
        JSONObject object = new JSONObject();
        try {
            object.put(Strings.decode(""), chapterIndex);
            object.put(Strings.decode(""), paraIndex);
            object.put(Strings.decode(""), atomIndex);
        } catch (JSONException e) {
            // A put failure is only printed, and the partly filled object is still returned.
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
        return true;
    }

    @Override
    public boolean isBefore(Position pos) {
        // Before a span means before its start; any other position must be a BookItem, or the cast
        // throws.
        if (pos instanceof Span) return isBefore(((Span) pos).getStart());
        return compareTo((BookItem) pos) < 0;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public boolean isAfter(Position pos) {
        // After a span means at or past the span's end.
        if (pos instanceof Span) return isAfterOrEqual(((Span) pos).getEnd());
        return compareTo((BookItem) pos) > 0;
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
        if (!(o instanceof BookItem)) return false;
        // Equal indices make equal points, which matches compareTo.
        return compareTo((BookItem) o) == 0;
    }

    @Override
    public int hashCode() {
        // The weights 961 and 31 mix the three hashes, so points that are equal always hash alike.
        return Long.hashCode(chapterIndex) * 961 + Long.hashCode(paraIndex) * 31 + Long.hashCode(atomIndex);
    }
}
