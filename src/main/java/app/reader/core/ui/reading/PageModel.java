package app.reader.core.ui.reading;

import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.Position;

/**
 * The open document of a reading view and the way to move through it.
 */
public interface PageModel {
    /**
     * Moves the reading view to the given position in the document.
     */
    void navigateTo(Position position);

    DocumentModel getDocument();
}
