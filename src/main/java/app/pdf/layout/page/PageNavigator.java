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
}
