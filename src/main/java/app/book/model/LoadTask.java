/*
 * Builds string cache keys from a page index and uuid, from book or page references, or as a
 * lowercase digest of a stored book's id and version.
 */
package app.book.model;

import android.annotation.SuppressLint;

import app.reader.core.util.Strings;
import app.cache.store.Book;
import app.cloud.books.BookRef;
import app.cloud.books.PageRef;
import app.core.util.Digests;

@SuppressLint("DefaultLocale")
public class LoadTask {

    public static String keyFor(int getPageIndex, String getPageUuid) {
        final String bookKey;
        // Only indexes 0 to 3 have a prefix; any other value throws IllegalArgumentException, so
        // callers must keep the index in that range.
        switch (getPageIndex) {
            case 0:
                bookKey = Strings.lookup("");
                break;
            case 1:
                bookKey = Strings.lookup("");
                break;
            case 2:
                bookKey = Strings.lookup("");
                break;
            case 3:
                bookKey = Strings.lookup("");
                break;
            default:
                throw new IllegalArgumentException();
        }
        // The key is the chosen prefix followed directly by the uuid, with no separator.
        return bookKey + getPageUuid;
    }

    public static String keyFor(final BookRef bookRef) {
        return bookRef.getBookUuid();
    }

    public static String keyFor(final PageRef pageRef) {
        return pageRef.getBookUuid();
    }

    public static String keyFor(final Book book) {
        // Id, a looked-up separator and version are joined, then digested with a looked-up
        // algorithm name and lowercased, so a new version gives a new key.
        final String text = book.getId() + Strings.lookup("") + book.getVersion();
        return Digests.digest(text, Strings.lookup("")).toLowerCase();
    }
}
