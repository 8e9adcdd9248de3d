package app.reader.core.ui.reading;

import app.pdf.layout.page.PageHandle;

/**
 * A page of a reading view with its bounds.
 */
public interface Page {
    /** The drawable that shows the page. */
    PageHandle getHandle();
}
