package app.pdf.reader.layout.page;

/**
 * A section of a page.
 */
public abstract class PageSection {
}
