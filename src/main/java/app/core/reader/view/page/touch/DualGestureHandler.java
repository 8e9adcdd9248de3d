/*
 * Feeds each touch event to both a tap detector and a drag detector and reports the results to a
 * DualGestureListener. A tap makes the handler intercept only when the listener's resolveTap
 * returns true, while a drag is forwarded and always sets interception. onStart resets both
 * detectors at the start of a gesture, so no detector state carries over from the previous touch.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DragDetector;
import app.core.ui.scroll.DragListener;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;

public class DualGestureHandler extends GestureHandler {

    /**
     * Despite its name, this field is the tap detector; it sees every event before dragDetector
     * does.
     */
    private TapDetector registry;
    private DualGestureListener listener;
    private DragDetector dragDetector;

    public DualGestureHandler(DualGestureListener listener) {
        registry = new TapDetector();
        dragDetector = new DragDetector();
        this.listener = listener;
    }

    /**
     * The parameter named listener shadows the field, so the callbacks qualify the field with
     * DualGestureHandler.this to reach the DualGestureListener.
     */
    @Override
    protected void handleTouch(View view, MotionEvent event, boolean downEvent, GestureListener listener) {
        // New anonymous listeners are created for every event; both detectors see each event, tap
        // first.
        registry.detect(view, event, downEvent, new TapListener() {
            @Override
            public void onTouchDown(View view, PointF hitPoint) {
                // nothing
            }

            @Override
            public void onTap(GestureHandler handler, View view, PointF hitPoint) {
                // resolveTap's answer goes straight to setIntercepting, so a false result sets
                // interception to false.
                DualGestureHandler.this.setIntercepting(DualGestureHandler.this.listener.resolveTap(view, hitPoint));
            }

            @Override
            public void onTouchUp(View view, PointF hitPoint) {
                // nothing
            }

            @Override
            public void onTouchCancel(View view, PointF hitPoint) {
                // nothing
            }
        });

        dragDetector.detect(view, event, downEvent, new DragListener() {
            @Override
            public void onTouchDown(View view, PointF hitPoint) {
                // nothing
            }

            @Override
            public void onDrag(GestureHandler handler, View view, PointF hitPoint, float distance) {
                // The listener receives the drag before interception is set.
                DualGestureHandler.this.listener.onDrag(view, hitPoint, distance);
                DualGestureHandler.this.setIntercepting(true);
            }

            @Override
            public void onTouchUp(View view, PointF hitPoint) {
                // nothing
            }

            @Override
            public void onTouchCancel(View view, PointF hitPoint) {
                // nothing
            }
        });
    }

    @Override
    protected void onStart(View view, boolean downEvent) {
        registry.reset(view, downEvent);
        dragDetector.reset(view, downEvent);
    }
}
