/*
 * Orders Rects by top edge ascending, then by left edge ascending, and equal top and left give 0.
 * Example: top 5 left 30 sorts before top 8 left 0. compare casts both arguments to Rect.
 */
package app.document.view.spread;

import android.graphics.Rect;

import java.util.Comparator;

class RectTopToBottomComparator implements Comparator {

    final FlowPageView outer;

    RectTopToBottomComparator(FlowPageView _outer) {
        this.outer = _outer;
    }

    public int compareRects(Rect a, Rect b) {
        if (a.top > b.top) {
            return 1;
        } else if (a.top < b.top) {
            return -1;
        } else if (a.left > b.left) {
            return 1;
        } else {
            return a.left < b.left ? -1 : 0;
        }
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareRects((Rect) first, (Rect) second);
    }

}
