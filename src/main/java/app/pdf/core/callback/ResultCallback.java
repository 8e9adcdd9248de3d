package app.pdf.core.callback;

/**
 * Told the outcome of a page item's asynchronous render or preload.
 */
public interface ResultCallback {

    /** Given the result (a bitmap for a render or preload), null when there is none. */
    void run(Object result);
}
