/*
 * Base for named PDF elements that also run as Runnable; subclasses supply run().
 */
package app.pdf.render.pagepair;

import app.pdf.layout.page.PdfElement;

public abstract class RunnableTask extends PdfElement implements Runnable {
    public RunnableTask(String name) {
        super(name);
    }
}
