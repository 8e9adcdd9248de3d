package app.reader.core.ui.reading;

/**
 * The scroller that moves a reading view.
 */
public interface ScrollDirection {
    /** The scroller of a book read by scrolling from top to bottom (no pages turned). */
    ScrollDirection TOP_TO_BOTTOM = new ScrollDirection() {
    };
}
