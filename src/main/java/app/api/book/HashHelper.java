package app.api.book;

import java.util.Locale;

/**
 * A book's content hash, as the store takes it in a query: trimmed and in lower case.
 */
public class HashHelper {
    private final String hash;

    public HashHelper(String hash) {
        this.hash = hash == null ? "" : hash;
    }

    public String toQueryValue() {
        return hash.trim().toLowerCase(Locale.ROOT);
    }
}
