package app.reader.common.filter;

/** Picks items of one kind. */
public interface ItemMatcher<T> {
    /**
     * True for an item of the kind picked.
     */
    boolean matches(T item);
}
