/*
 * Callbacks through which reader note views report messages and clicks on targets and references,
 * and create, edit, delete, click or long-click comment notes.
 */
package app.reader.core.ui.reading;

import app.book.model.CommentNote;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.Range;

public interface NoteActionListener {

    void onMessage(String message);

    void onTargetClicked(Range target, String s);

    void onReferenceClicked(Anchor reference, String u);

    CommentNote createNote(Range anchor, String comment, String label, boolean resent);

    void onNoteEdit(CommentNote commentNote);

    void onNoteDelete(CommentNote commentNote);

    void onNoteClick(CommentNote commentNote);

    void onNoteLongClick(CommentNote commentNote);
}
