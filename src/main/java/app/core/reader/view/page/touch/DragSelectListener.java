/*
 * Callbacks DragSelectHandler uses to query and toggle drag mode and to report a drag's start,
 * moves and end.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;

public interface DragSelectListener {

    boolean isDragEnabled();

    void setDragging(boolean enabled);

    void onDragStart();

    void onDrag(float x, float y);

    void onDragEnd(PointF mpoint);
}
