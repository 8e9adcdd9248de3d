package app.core.reader.ui.view;

/**
 * The reader's page view.
 */
public interface ReaderView {

    /** How a page is fitted into the view. */
    enum FitMode {
        MATCH_WIDTH,
        MATCH_HEIGHT,
        MATCH_PAGE
    }
}
