/*
 * Turns a two-finger pan into rotation callbacks on the gesture listener, which must be a
 * RotateListener. handleTouch feeds each event to a single pan scroller, and onStart resets that
 * scroller and sets its angle window before use.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.PanListener;
import app.core.ui.scroll.PanScroller;
import app.reader.ui.widget.TimeFormatter;

public class RotateHandler extends GestureHandler {
    private final PanScroller scroller = new PanScroller();

    @Override
    protected void handleTouch(final View view, final MotionEvent event, boolean first, final GestureListener gestureListener) {
        // Any other listener type switches detection off for this handler.
        if (!(gestureListener instanceof RotateListener)) {
            setDetecting(false);
            return;
        }

        final RotateListener rotateListener = (RotateListener) gestureListener;
        scroller.detect(view, event, first, new PanListener() {
            @Override
            public void onPan(GestureHandler handle, View view, PointF ppoint, PointF mpoint) {
                // A pan with one or three pointers stops detection; with exactly two, the value is
                // the y offset over 200 dp, so at density 2 an offset of -200 px gives 0.5.
                if (event.getPointerCount() != 2) {
                    setDetecting(false);
                    return;
                }
                // The sign is inverted, so dragging up gives a positive angle. The offset is
                // divided by dpToPx(view, 200) to map pixels to degrees.
                rotateListener.onRotate(-mpoint.y / dpToPx(view, 200));
                // Interception is set after each reported rotation, so the first valid pan claims
                // the gesture.
                setIntercepting(true);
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
    protected void onStart(View view, boolean redraw) {
        scroller.reset(view, redraw);
        // Angle window of 45 to 135, with no drag threshold or axis set, unlike the page handlers.
        scroller.setMinAngle(45f);
        scroller.setMaxAngle(135f);
        scroller.setInterpolator(TimeFormatter.createInterpolator(view.getContext()));
    }
}
