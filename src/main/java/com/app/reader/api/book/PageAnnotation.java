package com.app.reader.api.book;

/**
 * An entry of a book's change log: when the book changed and what changed.
 */
public class PageAnnotation {
    /**
     * Both fields start as empty strings, never null.
     */
    public String time = "";
    public String detail = "";
}
