package app.pdf.layout.page;

class LoaderStarter implements Runnable {
    final PdfContainer container;

    LoaderStarter(PdfContainer container) {
        this.container = container;
    }

    @Override
    public void run() {
        container.runLoader();
    }
}
