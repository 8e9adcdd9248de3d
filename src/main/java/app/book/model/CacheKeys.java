package app.book.model;

import app.cache.store.Book;
import app.core.util.Digests;
import app.reader.core.util.Strings;

/**
 * The key under which the book model keeps a stored file: as {@code LoadTask.keyFor(Book)} makes it (the
 * digest of the file's id and version). LoadTask is this under its first commit's name; it waits for the
 * cloud's book references (issue 10), and ItemResult is pointed at it then.
 */
final class CacheKeys {
    private CacheKeys() {
    }

    static String keyFor(Book book) {
        final String text = book.getId() + Strings.lookup("") + book.getVersion();
        return Digests.digest(text, Strings.lookup("")).toLowerCase();
    }
}
