/*
 * Decides whether a tap is claimed and receives each drag from DualGestureHandler.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.View;

public interface DualGestureListener {
    boolean resolveTap(View view, PointF hitPoint);

    void onDrag(View view, PointF hitPoint, float dragSpeed);
}
