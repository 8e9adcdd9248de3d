package app.render.tiles;

import app.pdf.layout.page.BookContext;

/**
 * The source of a document of picture pages: the chapters it is made of.
 */
public class LayoutNode extends BookContext {
    /**
     * Null until a chapter list is set.
     */
    public LoadCallback layout = null;
}
