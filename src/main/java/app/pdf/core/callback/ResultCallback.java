package app.pdf.core.callback;

/**
 * Told the outcome of an asynchronous step: a page item's render or preload, an account check.
 */
public interface ResultCallback<T> {

    /** Given the result (a bitmap for a render or preload), null when there is none. */
    void run(T result);
}
