/*
 * A page number paired with the value that pushPageRefs sends for it.
 */
package app.book.model;

public class PageValue {
    public int pageNumber;
    public int value;
}
