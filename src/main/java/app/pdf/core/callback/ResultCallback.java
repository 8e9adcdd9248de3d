package app.pdf.core.callback;

/**
 * Told the outcome of a page item's asynchronous render or preload.
 */
public interface ResultCallback {
}
