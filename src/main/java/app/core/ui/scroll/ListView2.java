package app.core.ui.scroll;

/**
 * A scrolling list: how long it has rested since its last scroll.
 */
public interface ListView2 {
    /** Milliseconds since the list last stopped scrolling. */
    int getIdleTime();
}
