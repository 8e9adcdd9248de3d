/*
 * Declares a single lookup that turns a string into a PageRequest.
 */
package app.book.model;

public interface BookFinder {
    PageRequest lookup(String str);
}
