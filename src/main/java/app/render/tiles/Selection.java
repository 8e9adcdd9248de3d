package app.render.tiles;

import app.pdf.layout.page.PageDescriptor;

/**
 * The page size and options that a document of picture pages is laid out under. Two layouts
 * with equal options are the same layout.
 */
public class Selection extends PageDescriptor {

    public Selection() {
    }

    public Selection(Selection other) {
        super(other);
    }
}
