package app.pdf.layout.page;

/**
 * Listener for state events of a {@link DocumentModel}.
 */
public interface PageStateListener {

    void onStart(DocumentModel view);

    void onStartWith(DocumentModel view, PdfElement hyperlink);

    void onStop(DocumentModel view);

	void onPause(DocumentModel view);

    void onResume(DocumentModel view);

    void onError(DocumentModel view);

	void onFinish(DocumentModel view);

}
