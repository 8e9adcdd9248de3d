package app.pdf.layout.page;

/**
 * The text of a PDF document between two points; without points it is the empty range.
 */
public class TextRange extends Range {

    private final BookItem start;
    private final BookItem end;

    public TextRange() {
        this(null, null);
    }

    public TextRange(BookItem start, BookItem end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public BookItem getStart() {
        return start;
    }

    @Override
    public BookItem getEnd() {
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
        // True only when both points are set, so the empty range is false.
        return start != null && end != null;
    }

    /**
     * The part of this range that the other one covers too, as a page drawable cuts a range to
     * its page; the empty range when they don't meet.
     */
    public TextRange union(Range other) {
        // An empty range, a null range or an inverted range gives a new empty range, never null.
        if (isEmpty() || other == null || other.isInverted()) return new TextRange();
        BookItem from = start;
        BookItem to = end;
        // Only ends of the other range that are BookItems narrow this range; other kinds are
        // ignored.
        if (other.getStart() instanceof BookItem && from.isBefore(other.getStart())) from = (BookItem) other.getStart();
        if (other.getEnd() instanceof BookItem && to.isAfter(other.getEnd())) to = (BookItem) other.getEnd();
        // When the narrowed start is not before the end, the two ranges don't meet.
        if (!from.isBefore(to)) return new TextRange();
        return new TextRange(from, to);
    }
}
