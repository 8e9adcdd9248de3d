package app.pdf.layout.page;

/**
 * An outline entry shown on a page.
 */
public abstract class FileEntry {
}
