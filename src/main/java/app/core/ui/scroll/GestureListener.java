package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.View;

/**
 * Hears a gesture handler: where a touch went down, came up or was cancelled. Each kind of gesture
 * adds its own callback (TapListener, PanListener, ...).
 */
public interface GestureListener {
    /**
     * This may be heard more than once for one down: the dispatcher reports it, and so do handlers
     * such as DragDetector.
     */
    void onTouchDown(View view, PointF point);

    void onTouchUp(View view, PointF point);

    void onTouchCancel(View view, PointF point);
}
