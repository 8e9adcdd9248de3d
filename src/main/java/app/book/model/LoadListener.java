/*
 * Callback for the end of a load, with or without a success flag.
 */
package app.book.model;

public interface LoadListener {

    void onDone();

    void onDone(final boolean success);
}
