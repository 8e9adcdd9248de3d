package app.reader.core.document.layout;

import app.pdf.layout.page.Position;

/**
 * A part of a book's layout that the reader can select on its pages (a comic frame), by the
 * position of the book that it covers.
 */
public class Annotation {
    private final Position position;

    public Annotation(Position position) {
        this.position = position;
    }

    /**
     * The position of the book that this part covers.
     */
    public Position getPosition() {
        return position;
    }
}
