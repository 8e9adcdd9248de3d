/*
 * Recognises a downward, mostly vertical drag on a page and reports it through a DragListener.
 * Touches are ignored and detection is switched off when the view scrolls top to bottom, is
 * disposed, the current tile has non-empty content bounds, or the current page is busy.
 * ACTION_DOWN stores a copy of the event and the start point. Moves past the touch slop must go
 * downward within the angle bounds several times before onDragStart fires and interception begins;
 * after that every move calls onDragMove. Any other action ends an active drag, and onStart ends
 * any leftover drag and resets all tracking state.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.reader.core.ui.reading.PdfPageView;
import app.reader.core.ui.reading.ScrollDirection;

public class LongPressDragHandler extends GestureHandler
{
    private final PdfPageView readerView;
    /**
     * May be null; every callback is guarded.
     */
    private DragListener dragListener;

    private boolean dragging = false;
    /**
     * Moved to the latest point after each reported move, so onDragMove gets the step since the
     * previous move, not since touch down.
     */
    private float downX;
    private float downY;
    private int touchSlopSquared;
    private long downTime = 0;
    private int moveCount = 0;
    /**
     * Owned copy made with obtain; it is the fixed origin for the slop and direction tests and is
     * recycled and cleared in onStart.
     */
    private MotionEvent downEvent;
    /**
     * -1 at rest. Each qualifying downward move adds one, and the drag begins when it exceeds 1,
     * i.e. on the third such move. Only onStart resets it.
     */
    private int pendingCount = -1;

    public LongPressDragHandler(final PdfPageView readerView, final DragListener dragListener)
    {
        super();
        this.readerView = readerView;
        this.dragListener = dragListener;
    }

    @Override
    public void handleTouch(final View view, final MotionEvent event, boolean consumed, final GestureListener gestureListener)
    {
        if ((readerView.getScroller() == ScrollDirection.TOP_TO_BOTTOM) ||
                readerView.isDisposed() ||
                !readerView.getCurrentTile().getContentBounds().isEmpty() ||
                readerView.getCurrentPage().isBusy())
        {
            setDetecting(false);
            return;
        }

        // Squared so it can be compared with a squared distance: slop 8 gives 64, and an offset of
        // (5, 7) with 25 + 49 = 74 is past it.
        touchSlopSquared = DisplayUtils.getTouchSlop(view.getContext()) * DisplayUtils.getTouchSlop(view.getContext());
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                setDetecting(true);
                downX = event.getX();
                downY = event.getY();
                moveCount = 0;
                // obtain copies the event because the framework may reuse the instance it passes
                // in.
                downEvent = MotionEvent.obtain(event);
                downTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (downEvent == null)
                {
                    return;
                }
                // If the first move arrives after the long-press timeout, detection stops for this
                // gesture.
                if (moveCount == 0 && (System.currentTimeMillis() - downTime) > getLongPressTimeout())
                {
                    setDetecting(false);
                    return;
                }
                moveCount++;
                // Step from the last recorded point, passed as dx/dy to onDragMove.
                final float velocX = event.getX() - downX;
                final float velocY = event.getY() - downY;
                // Offset from the original down event, truncated to ints, used for both the slop
                // and the direction test.
                final int diffX = (int) (event.getX() - downEvent.getX());
                final int diffY = (int) (event.getY() - downEvent.getY());
                // Once dragging, every move is forwarded regardless of slop; before that, moves
                // inside the slop are ignored.
                if (diffX * diffX + diffY * diffY > touchSlopSquared || dragging)
                {
                    if (dragListener != null)
                    {
                        if (dragging)
                        {
                            dragListener.onDragMove(downEvent, event, velocX, velocY);
                            downX = event.getX();
                            downY = event.getY();
                        }
                        else if (DisplayUtils.isWithinAngle(new PointF(0, 0), new PointF(diffX, diffY), 75.0, 105.0) && diffY > 0)
                        {
                            // The drag starts only after several downward moves in a row
                            if (pendingCount < 0)
                            {
                                pendingCount++;
                            }
                            else
                            {
                                pendingCount++;
                                if (pendingCount > 1)
                                {
                                    downX = event.getX();
                                    downY = event.getY();
                                    dragging = true;
                                    // Interception is turned on only after the drag is confirmed.
                                    setIntercepting(true);
                                    dragListener.onDragStart(downEvent, event);
                                }
                            }
                        }
                        else
                        {
                            // A move past the slop that fails the 75 to 105 angle check or does
                            // not go down (diffY > 0 is downward in view coordinates) stops
                            // detection.
                            setDetecting(false);
                            return;
                        }
                    }
                }
                break;
            }
            default:
            {
                // Any other action, pointer changes included, ends an active drag and stops
                // detection; otherwise control falls through to the pointer-count check.
                if (dragListener != null)
                {
                    if (dragging && downEvent != null)
                    {
                        dragListener.onDragEnd();
                        dragging = false;
                        setDetecting(false);
                        return;
                    }
                }
                break;
            }
        }

        // Detection continues only while exactly one pointer is down.
        setDetecting(event.getPointerCount() == 1);
    }

    @Override
    protected void onStart(final View view, final boolean proxy)
    {
        // A drag still active here gets its onDragEnd before the state is cleared.
        if (dragListener != null && dragging)
        {
            dragListener.onDragEnd();
        }
        downX = 0;
        downY = 0;
        dragging = false;
        moveCount = 0;
        downTime = 0;
        pendingCount = -1;
        if (downEvent != null)
        {
            downEvent.recycle();
            downEvent = null;
        }
    }

    @Override
    protected void handleTouchEnd(final View view, final MotionEvent event, final boolean b, final GestureListener gestureListener)
    {
        // End events take the same path, so the default branch closes an active drag.
        handleTouch(view, event, b, gestureListener);
    }
}
