package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.View;

/**
 * Hears a tap detector: a press that came up near where it went down, in less than the long-press
 * time.
 */
public interface TapListener extends GestureListener {
    /**
     * The point is where the finger came up, in the coordinates of the view's events.
     */
    void onTap(GestureHandler handler, View view, PointF point);
}
