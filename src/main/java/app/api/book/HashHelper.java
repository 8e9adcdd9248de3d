package app.api.book;

import java.util.Locale;

/**
 * A book's content hash, as the store takes it in a query: trimmed and in lower case.
 */
public class HashHelper {
    private final String hash;

    public HashHelper(String hash) {
        // A null hash is kept as empty, so the other methods never see null.
        this.hash = hash == null ? "" : hash;
    }

    /** 1 when the value is one the store takes (hex digits only), 0 otherwise. */
    public int getStatus() {
        String value = toQueryValue();
        return !value.isEmpty() && value.matches("[0-9a-f]+") ? 1 : 0;
    }

    public String toQueryValue() {
        // Locale.ROOT keeps the lower-casing the same whatever the device's language.
        return hash.trim().toLowerCase(Locale.ROOT);
    }

    /** Which of two halves the value falls in (0 or 1, by its hash code), for what is tried on half the books. */
    public int bucket() {
        // "& 1" keeps the lowest bit, so a negative hash code also gives 0 or 1.
        return toQueryValue().hashCode() & 1;
    }
}
