package app.pdf.reader.layout.page;

/**
 * A tile of a page.
 */
public abstract class PageTile {
}
