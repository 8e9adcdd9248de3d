package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.View;

/**
 * Hears a {@link PanScroller}: each step of a pan, from the point the last step ended at.
 */
public interface PanListener extends GestureListener {
    /**
     * The delta is the current point minus from. The first step starts at the down point, so it
     * covers the whole distance up to the threshold.
     */
    void onPan(GestureHandler handler, View view, PointF from, PointF delta);
}
