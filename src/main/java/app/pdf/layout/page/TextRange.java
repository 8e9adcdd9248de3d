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
        return start != null && end != null;
    }
}
