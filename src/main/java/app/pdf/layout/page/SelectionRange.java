package app.pdf.layout.page;

/**
 * The state of one side of a page's selection.
 */
public abstract class SelectionRange {
}
