/*
 * Callback notified when a document's page handle opens or closes.
 */
package app.pdf.layout.page;

public interface PageCallback {

	void onOpen(final DocumentModel doc, final PageHandle bitmap);


	void onClose(final DocumentModel doc, final PageHandle bitmap);

}
