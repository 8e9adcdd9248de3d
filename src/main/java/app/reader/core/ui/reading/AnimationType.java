package app.reader.core.ui.reading;

/**
 * How the reading view turns or scrolls its pages.
 */
public enum AnimationType {
    /**
     * The reading view uses one of these at a time.
     */
    NONE,
    VSCROLL,
    THREE_DIMEN,
    OVERLAP,
    HSCROLL,
    FADE_IN
}
