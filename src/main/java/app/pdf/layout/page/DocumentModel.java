package app.pdf.layout.page;

/**
 * An open document as the reader sees it. The common work of loading, closing, listeners and
 * text extraction is done by {@link PageRange}, which the document kinds extend.
 */
public abstract class DocumentModel {
}
