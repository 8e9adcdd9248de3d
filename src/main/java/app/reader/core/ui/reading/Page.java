package app.reader.core.ui.reading;

import app.pdf.layout.page.PageHandle;

/**
 * A page of a reading view with its bounds.
 */
public interface Page {
    /** The drawable that shows the page. */
    PageHandle getHandle();

    /** Whether the page takes touches now (it is laid out and shown). */
    boolean isEnabled();
}
