package app.reader.core.ui.reading;

/**
 * The scroller that moves a reading view.
 */
public interface ScrollDirection {
}
