/*
 * Detects a single-finger upward swipe over the PDF page and reports it through a SwipeUpListener.
 * Detection is switched off while the reader scrolls top to bottom or is disposed. Otherwise a
 * PanScroller reports pans, configured in onStart with a 75 to 105 angle band and a 15 dp
 * threshold. The first pan with an upward delta calls onSwipeUp, stops detection and claims the
 * gesture.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.PanListener;
import app.core.ui.scroll.PanScroller;
import app.reader.core.ui.reading.PdfPageView;
import app.reader.core.ui.reading.ScrollDirection;

public class SwipeUpHandler extends GestureHandler {
    private final PanScroller swipeDetector;
    private final PdfPageView reader;

    public SwipeUpHandler(PdfPageView pdfPageView) {
        this.swipeDetector = new PanScroller();

        reader = pdfPageView;
        swipeDetector.setPointerCount(1);
    }

    /**
     * End events take the same path, so a pan reported on the final event still counts.
     */
    @Override
    protected void handleTouchEnd(View view, MotionEvent event, boolean downEvent, GestureListener listener) {
        handleTouch(view, event, downEvent, listener);
    }

    @Override
    protected void handleTouch(View view, MotionEvent event, boolean downEvent, GestureListener listener) {
        // This check runs on every event, so the handler turns off mid-gesture if the scroll mode
        // changes or the reader is disposed.
        if (reader.getScroller() == ScrollDirection.TOP_TO_BOTTOM || reader.isDisposed()) {
            this.setDetecting(false);
            return;
        }

        // The listener passed in must implement SwipeUpListener, or this cast throws.
        final SwipeUpListener swipeListener = (SwipeUpListener) listener;

        swipeDetector.detect(view, event, downEvent, new PanListener() {
            @Override
            public void onTouchDown(View view, PointF hitPoint) {
                // nothing
            }

            @Override
            public void onPan(GestureHandler handler, View view, PointF start, PointF delta) {
                // In Android view coordinates y grows downward, so a negative delta.y is an upward
                // move; the pointer count is checked again on the live event.
                if (Float.compare(delta.y, 0) < 0 && event.getPointerCount() < 2) {
                    swipeListener.onSwipeUp();
                    SwipeUpHandler.this.setDetecting(false);
                    SwipeUpHandler.this.setIntercepting(true);
                }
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
        // The detector is reset with true on a down event or when it has stopped detecting, which
        // covers starting over after a reported swipe.
        swipeDetector.reset(view, downEvent || !swipeDetector.isDetecting());
        // The angle band from 75 to 105 is 30 wide, centred on 90, and is set again at each start.
        swipeDetector.setMinAngle(75.0F);
        swipeDetector.setMaxAngle(105.0F);

        // The 15 dp threshold is converted with the view's context at each start, so it follows
        // that view's screen density.
        swipeDetector.setDragThreshold(DisplayUtils.dpToPx(view.getContext(), 15.0F));
    }
}
