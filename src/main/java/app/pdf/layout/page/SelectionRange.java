package app.pdf.layout.page;

/**
 * A block of preformatted text on a page, laid out at its own width and drawn by its renderer.
 */
public abstract class SelectionRange {

    public abstract int getMaxWidth();

    public abstract TileRenderer getLayoutSource();
}
