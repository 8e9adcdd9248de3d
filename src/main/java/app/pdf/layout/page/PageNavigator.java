package app.pdf.layout.page;

import android.graphics.Rect;

/**
 * Navigation over page handles with highlight and selection rectangles.
 */
public interface PageNavigator {

    boolean isStart();

    PageHandle isNotEnd();

    PageHandle getNextPage();

    Rect getHighlightRect();

    Rect getSelectionRect();

    /** The bounds of the pages it shows (both halves of a spread). */
    default Rect getNavigatorBounds() {
        Rect bounds = new Rect(getHighlightRect());
        bounds.union(getSelectionRect());
        return bounds;
    }
}
