package app.pdf.layout.page;

/**
 * The layer that a page item belongs to.
 */
public abstract class PageEntry {
}
