/*
 * Orders book notes newest first by comparing the second note's last date against the first note's
 * last date.
 */
package app.cloud.books;

import java.util.Comparator;

class LastDateComparator implements Comparator<BookNote> {
    public int compareByLastDate(BookNote bookNote, BookNote bookNote2) {
        return bookNote2.getLastDate().compareTo(bookNote.getLastDate());
    }

    @Override
    public int compare(BookNote bookNote, BookNote bookNote2) {
        return compareByLastDate(bookNote, bookNote2);
    }
}
