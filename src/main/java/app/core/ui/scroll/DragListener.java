package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.View;

/**
 * Hears a {@link DragDetector}: each move of a drag and how far it has come from where it went down.
 */
public interface DragListener extends GestureListener {
    /**
     * The distance is the straight-line length from the down point, not from the previous move.
     */
    void onDrag(GestureHandler handler, View view, PointF point, float distance);
}
