package app.document.view.layout.page;

/**
 * A span of an EPUB book that its document lays out (a page, a part of a chapter); the document
 * tells whether it holds it.
 */
public interface DocumentItem {
}
