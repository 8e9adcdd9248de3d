package app.pdf.layout.page;

/**
 * The tile cache that a document hands to its page drawables: the pages' rendered tiles, made on
 * its own worker thread under a byte budget (see {@link SpreadCallbacks}).
 */
public class PageTileCache extends SpreadCallbacks {

    /** Stops the worker thread; tiles not yet made are skipped and the cached bitmaps freed. */
    public void close() {
        shutdown();
    }

    /** Stops the worker thread when the document's loader is shut down, like {@link #close()}. */
    public void clear() {
        // Does the same as close: both only call shutdown.
        shutdown();
    }
}
