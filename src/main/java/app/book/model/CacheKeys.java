package app.book.model;

import app.cache.store.Book;
import app.core.util.Digests;

/**
 * The keys under which the book model caches a stored file: the MD5 of the file's id (its path).
 */
final class CacheKeys {
    private CacheKeys() {
    }

    static String keyFor(Book book) {
        return Digests.digest(book.getId(), "MD5");
    }
}
