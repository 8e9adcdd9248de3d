package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.View;

/**
 * Hears a {@link LongPressDetector}: where the finger left and its velocity then, in pixels a
 * second.
 */
public interface LongPressListener extends GestureListener {
    /**
     * The velocity is given as x and y parts, each signed by direction.
     */
    void onFling(GestureHandler handler, View view, PointF point, PointF velocity);
}
