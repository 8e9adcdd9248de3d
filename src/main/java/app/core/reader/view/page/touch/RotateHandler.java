package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.GestureListener;
import app.reader.common.ui.PageHandle;
import app.core.ui.scroll.PanListener;
import app.core.ui.scroll.PanScroller;
import app.reader.ui.widget.TimeFormatter;

/**
 * Turns a vertical two-finger pan into a rotation. The handler deactivates itself unless the
 * gesture listener is a RotateListener.
 */
public class RotateHandler extends PageHandle {
    private final PanScroller scroller = new PanScroller();

    @Override
    protected void onTouch(final View view, final MotionEvent event, boolean first, final GestureListener gestureListener) {
        if (!(gestureListener instanceof RotateListener)) {
            setActive(false);
            return;
        }

        final RotateListener rotateListener = (RotateListener) gestureListener;
        scroller.handleTouch(view, event, first, new PanListener() {
            @Override
            public void onPan(PageHandle handle, View view, PointF ppoint, PointF mpoint) {
                // Any pointer count other than exactly two ends the gesture for this handler, even
                // partway through the pan.
                if (event.getPointerCount() != 2) {
                    setActive(false);
                    return;
                }
                // The sign is inverted, so dragging up gives a positive angle. The offset is
                // divided by getScale(view, 200) to map pixels to degrees.
                rotateListener.onRotate(-mpoint.y / getScale(view, 200));
                setMoving(true);
            }

            @Override
            public void onTouchUp(View view, PointF ppoint) {

            }

            @Override
            public void onTouchDown(View view, PointF ppoint) {

            }

            @Override
            public void onTouchCancel(View view, PointF ppoint) {

            }
        });
    }

    @Override
    protected void reset(View view, boolean redraw) {
        scroller.reset(view, redraw);
        // The scroller range is limited to 45..135.
        scroller.setMin(45f);
        scroller.setMax(135f);
        scroller.setInterpolator(TimeFormatter.createInterpolator(view.getContext()));
    }
}
