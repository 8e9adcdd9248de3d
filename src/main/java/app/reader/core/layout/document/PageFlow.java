package app.reader.core.layout.document;

import app.pdf.layout.page.BookContext;

/**
 * How a book is to be opened; each kind of source adds what it hands to the engine. Two are
 * equal only when they are of the same kind, which the kinds then compare further.
 */
public class PageFlow extends BookContext {

    @Override
    public boolean equals(Object o) {
        // Only the kind is compared, so any two sources of one kind are equal unless that kind
        // overrides equals.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        // Hashes by kind to agree with equals; a kind that overrides equals must override this
        // too.
        return getClass().hashCode();
    }
}
