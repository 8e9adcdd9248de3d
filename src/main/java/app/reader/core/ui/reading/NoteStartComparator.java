/*
 * Orders notes by where they start in the book, earlier first. Notes starting at the same point
 * compare equal.
 */
package app.reader.core.ui.reading;

import app.book.model.Note;
import java.util.Comparator;

class NoteStartComparator implements Comparator {
    final NotesExporter outer;

    NoteStartComparator(NotesExporter r1) {
        this.outer = r1;
    }

    public int compareItems(Note note, Note note2) {
        if (note.getStartPoint().isAfter(note2.getStartPoint())) {
            return 1;
        }
        if (note.getStartPoint().isBefore(note2.getStartPoint())) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        // Both arguments are cast to Note, so the list being sorted must hold only notes.
        return compareItems((Note) obj, (Note) obj2);
    }
}
