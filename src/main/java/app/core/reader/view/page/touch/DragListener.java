/*
 * LongPressDragHandler calls onDragStart once, onDragMove per move with the step since the
 * previous move, then onDragEnd.
 */
package app.core.reader.view.page.touch;

import android.view.MotionEvent;

public interface DragListener
{
    void onDragStart(MotionEvent dragTouchStart, MotionEvent event);
    void onDragMove(MotionEvent dragTouchStart, MotionEvent event, float dx, float dy);
    void onDragEnd();
}
