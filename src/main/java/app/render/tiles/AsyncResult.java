package app.render.tiles;

/**
 * A page of a layout job, named by a point (chapter, page, third index) and a number of pages to
 * move from it, or by another page and an offset. Where it starts and ends is known once the job
 * has laid it out.
 */
public class AsyncResult extends LocatedNode {

    private final Job owner;
    final long startIndex;
    final long startOffset;
    final long endIndex;
    /** The number of pages to move from the point. */
    final long endOffset;
    /** The page this one was counted from, or null. */
    final AsyncResult parent;
    private volatile TriplePosition start = null;
    private volatile TriplePosition end = null;

    public AsyncResult(Job owner, long primary, long secondary, long tertiary, long pageOffset) {
        this.owner = owner;
        this.startIndex = primary;
        this.startOffset = secondary;
        this.endIndex = tertiary;
        this.endOffset = pageOffset;
        this.parent = null;
    }

    public AsyncResult(Job owner, AsyncResult base, long offset) {
        this.owner = owner;
        this.startIndex = base.startIndex;
        this.startOffset = base.startOffset;
        this.endIndex = base.endIndex;
        // Offsets add up along the chain: a base 3 pages from its point plus an offset of 2 gives
        // 5.
        this.endOffset = base.endOffset + offset;
        this.parent = base;
    }

    public Job getOwner() {
        return owner;
    }

    /** Sets where the page starts and where the next one starts, once it is laid out. */
    public void complete(TriplePosition start, TriplePosition end) {
        // The end is written before the start. isReady() looks only at the start, so a thread that
        // sees the start set also sees the end; both fields are volatile.
        this.end = end;
        this.start = start;
    }

    /** A page that lies outside the document: it starts where it ends. */
    public boolean isFinished() {
        return isReady() && isEmpty();
    }

    @Override
    public boolean isReady() {
        return start != null;
    }

    @Override
    public TriplePosition getStartPoint() {
        return start;
    }

    @Override
    public TriplePosition getEndPoint() {
        return end;
    }

    @Override
    public TriplePosition getStart() {
        return start;
    }

    @Override
    public TriplePosition getEnd() {
        return end;
    }

    /** The page belongs to a layout job. */
    @Override
    public boolean isStart() {
        return owner != null;
    }

    @Override
    public boolean isAt(long displayPage) {
        return start != null && start.getPrimary() == displayPage;
    }

    /** Where the page lies is not known yet. */
    @Override
    public boolean isEnd() {
        return start == null;
    }

    @Override
    public boolean isUnbounded() {
        return start != null;
    }
}
