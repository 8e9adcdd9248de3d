/*
 * Orders Rects by left edge ascending, then by top edge ascending, and equal left and top give 0.
 * Example: left 10 top 5 sorts before left 10 top 8, which sorts before left 20 top 0. compare
 * casts both arguments to Rect.
 */
package app.document.view.spread;

import android.graphics.Rect;

import java.util.Comparator;

class RectLeftToRightComparator implements Comparator {

    final FlowPageView outer;

    RectLeftToRightComparator(FlowPageView _outer) {
        this.outer = _outer;
    }

    public int compareRects(Rect a, Rect b) {
        if (a.left > b.left) {
            return 1;
        } else if (a.left < b.left) {
            return -1;
        } else if (a.top > b.top) {
            return 1;
        } else {
            return a.top < b.top ? -1 : 0;
        }
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareRects((Rect) first, (Rect) second);
    }
}
