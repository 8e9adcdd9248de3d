/*
 * Checks that LastDateComparator orders BookNote entries by last_date with the largest time first.
 * It also checks that a note's counts and date survive convertToJson followed by
 * CloudNoteManager.BookNoteSerializer.itemFromJson.
 */
package app.cloud.books;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud notes list: newest change first; an entry survives its JSON round trip. */
@RunWith(RobolectricTestRunner.class)
public class LastDateComparatorTest {
    private static BookNote note(String id, long time) throws Exception {
        // The JSON holds only a book id and a last_date in milliseconds.
        return BookNote.fromNewFormat(new JSONObject().put("book_id", id).put("last_date", time));
    }

    @Test
    public void ordersNewestFirstAndKeepsCountsThroughJson() throws Exception {
        BookNote[] notes = {note("a", 1000), note("b", 3000), note("c", 2000)};
        // Times 1000, 3000 and 2000 sort to b, c, a, so index 1 holds note c.
        Arrays.sort(notes, new LastDateComparator());
        assertEquals("b", notes[0].getBookUuid());
        assertEquals("a", notes[2].getBookUuid());

        notes[1].setNoteCount(2);
        notes[1].setIdeaCount(3);
        notes[1].setLastDate(new Date(5000));
        BookNote back = new CloudNoteManager.BookNoteSerializer()
                .itemFromJson("c", notes[1].convertToJson());
        // Two notes plus three ideas read back as an annotation count of 5.
        assertEquals(5, back.getAnnotationCount());
        assertEquals(5000, back.getLastDate().getTime());
    }
}
