package app.reader.core.store.api;

/**
 * An entry of the store's lists: a book (brief, summary or full), a book list or a category.
 */
public class Item {
}
