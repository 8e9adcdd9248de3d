/*
 * Callbacks for a note chosen from a list, a bookmark chosen from a list, and loaded notes
 * together with their outline entries.
 */
package app.reader.core.ui.reading;

import java.util.List;

import app.pdf.layout.page.OutlineNode;
import app.book.model.BookmarkAnnotation;
import app.book.model.Note;

public interface AnnotationSelectionListener
{
    public void onAnnotationSelected(List<? extends Note> pages, Note annotation);

    public void onLinkSelected(List<? extends Note> pages, BookmarkAnnotation note);

    public void onAnnotationsLoaded(List<? extends Note> annotations, List<OutlineNode> tocList);
}
