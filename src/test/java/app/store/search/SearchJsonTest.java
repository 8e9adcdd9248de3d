package app.store.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.book.model.AudioBooks;
import app.book.model.BookItem;
import app.privacy.AppLaunch;

/** The shelf states that the store's search pages are given (SearchJson), on the started app. */
@RunWith(RobolectricTestRunner.class)
public class SearchJsonTest {

    @Test
    public void aShelfBookGivesItsStateAndAnUnknownOneNothing() {
        AppLaunch.launchAndAgree();
        // The book must be on the shelf before toJsonArray runs, because only shelf books give a
        // state.
        BookItem book = AudioBooks.create("b42", "o42", "http://localhost/1.mp3", "http://localhost/2.mp3");
        // The keys are hidden (""): each object keeps the last value put under "".
        JSONArray states = SearchJson.toJsonArray(Arrays.asList("b42", "unknown"));
        assertEquals(2, states.length());
        assertTrue(states.optJSONObject(0).has(""));
        // An id that is not on the shelf still takes a slot, as an empty object. This keeps the
        // array's positions matching the ids'.
        assertEquals(0, states.optJSONObject(1).length());
        // A null list gives an empty array rather than an error.
        assertEquals(0, SearchJson.toJsonArray(null).length());

        // What the state reads: a serial counts its chapters; no other revision waits in the cloud.
        assertEquals(2, book.getPageCount());
        assertFalse(book.isPendingUpdate());
    }
}
