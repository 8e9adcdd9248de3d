package app.pdf.layout.page;

/**
 * Told on the main thread when a document's page handle has its content ready and when the
 * content is no longer valid.
 */
public interface DocumentListener {

    void onOpen(DocumentModel document, PageHandle handle);

    void onClose(DocumentModel document, PageHandle handle);
}
