/*
 * Runnable that runs the document's loader loop on the thread it is given.
 */
package app.pdf.layout.page;

class LoaderStarter implements Runnable {
    final PdfContainer.Document container;

    LoaderStarter(PdfContainer.Document container) {
        this.container = container;
    }

    @Override
    public void run() {
        container.runLoader();
    }
}
