package app.document.view.spread;

import app.pdf.layout.page.PdfElement;

/**
 * Named element that can also be run as a task.
 */
public abstract class AbstractRunnableTask extends PdfElement implements Runnable {

    public AbstractRunnableTask(String label) {
        super(label);
    }
}
