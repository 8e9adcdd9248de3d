package app.document.view.spread;

import app.pdf.layout.page.MarkRecord;
import app.pdf.layout.page.PdfElement;

/**
 * Named element that can also be run as a task.
 */
public abstract class AbstractRunnableTask extends PdfElement implements Runnable {

    /** What the task found (a search: its matches); empty until it has run. */
    public MarkRecord[] results = new MarkRecord[0];

    public AbstractRunnableTask(String label) {
        super(label);
    }
}
