package com.app.reader.model.layout.selection;

/**
 * The part of a book that a page spans, by its chapter: the chapter's index (the start point) and
 * the place in the chapter where the page ends (the end point).
 */
public class SpanRange {
    /**
     * Both points are fixed at construction.
     */
    private final long startPoint;
    private final long endPoint;

    public SpanRange(long startPoint, long endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public long getStartPoint() {
        return startPoint;
    }

    public long getEndPoint() {
        return endPoint;
    }
}
