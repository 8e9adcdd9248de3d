/*
 * Drives the swipe-back gesture for a slide controller. onStart resets both trackers and the drag
 * state for each gesture. handleTouch refuses the gesture when the stack is too shallow, several
 * fingers are down, a settle is animating or the page cannot slide; otherwise a pan tracker waits
 * for rightward movement. While dragging, pans move the page through animateSlide, and a fling or
 * finger-up calls settleSwipe. settleSwipe animates the page to full width or back to zero, and
 * SettleEndListener handles the end. The listener classes read and write the package-private
 * fields directly.
 */
package app.ui.swipeback;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import framework.page.BasePage;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.PanScroller;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.LongPressDetector;

class SwipeTouchHandler extends GestureHandler
{

    /**
     * handleTouch also requires the depth to be above the controller's minimum, checked
     * separately.
     */
    private boolean canSwipeBack()
    {
        BasePage basepage = controller.currentBasePage();
        return basepage != null && controller.stackDepth() > 0;
    }

    /**
     * Animates the page's content view from x=i to x=j pixels over l ms. Fill-after keeps the
     * final offset applied, so equal ends with zero duration act as a direct position set.
     */
    final void animateSlide(SlideController.SlidePage slidepage, int i, int j, long l, android.view.animation.Animation.AnimationListener animationlistener)
    {
        TranslateAnimation translateanimation = new SlideProgressAnimation(this, i, j, 0.0F, 0.0F, slidepage);
        translateanimation.setDuration(l);
        translateanimation.setFillAfter(true);
        translateanimation.setFillEnabled(true);
        translateanimation.setAnimationListener(animationlistener);
        View view = slidepage.getContentView();
        Animation animation = translateanimation;
        view.startAnimation(animation);
     }

    /**
     * Only the sign of velocity.x matters: positive settles at the content width and dismisses,
     * otherwise the page settles at 0 and stays.
     */
    final void settleSwipe(PointF offset, PointF velocity)
    {
        SlideController.SlidePage slidepage = controller.currentPage();
        if(slidepage == null)
            return;
        int i = slidepage.getContentView().getWidth();
        int dragDistance = Math.round(offset.x);
        boolean isDismissing= velocity.x > 0.0F;
        int settlePos;
        long slideAnimationDuration;
        if(velocity.x > 0.0F)
            settlePos = i;
        else
        if(velocity.x < 0.0F)
            settlePos = 0;
        else
            settlePos = 0;
        // Duration scales with the remaining distance, 300 ms for a full width
        slideAnimationDuration = (long)(Math.abs((float)settlePos - dragDistance) / i * 300.0F);
        // Example: width 1000 and a drag of 400 give 180 ms when dismissing, or 120 ms when
        // returning to 0. The flag blocks new gestures until SettleEndListener clears it.
        animating = true;
        Animation.AnimationListener listener = new SettleEndListener(this, isDismissing);
        animateSlide(slidepage, dragDistance, settlePos, slideAnimationDuration, listener);
    }

    @Override
    protected void handleTouch(View view, MotionEvent motionevent, boolean flag, GestureListener gesturelistener)
    {
        // Checked before the dragging branch, so it also ends a drag already in progress.
        if(controller.stackDepth() <= SlideController.getMinStackDepth(controller))
        {
            setDetecting(false);
            return;
        }
        if(dragging)
        {
            // A recognised fling settles the page inside SwipeReleaseListener and marks the
            // gesture consumed.
            flingTracker.detect(view, motionevent, flag, new SwipeReleaseListener(this));
            if(isConsumed())
                return;
            // Action 1 is MotionEvent.ACTION_UP: the finger lifted without a fling.
            if(motionevent.getActionMasked() == 1)
            {
                int i = dpToPx(view, 20);
                PointF offset = dragOffset;
                float currentX = dragOffset.x;
                float settledX;
                // Without any applied offset, fall back to the accumulated pan distance
                if(Float.compare(currentX, 0.0F) == 0)
                    settledX = totalDeltaX;
                else
                    settledX = dragOffset.x;
                // offset is the same object as dragOffset, so this writes the chosen value back
                // into it.
                offset.x = settledX;
                // Past 20 dp the page dismisses, otherwise it returns; settleSwipe reads only the
                // sign of this velocity.
                if(dragOffset.x > (float)i)
                    settleSwipe(dragOffset, new PointF((float)getSettleDistance(view), 0.0F));
                else
                    settleSwipe(dragOffset, new PointF(getSettleDistance(view) * -1, 0.0F));
                dragging = false;
                return;
            } else
            {
                // Any other move keeps panning the page through SwipeDragListener.
                dragTracker.detect(view, motionevent, flag, new SwipeDragListener(this));
                return;
            }
        }
        // Multi-touch, a running settle, no page to return to, or a page that refuses the slide
        // each stop detection for this gesture.
        if(motionevent.getPointerCount() > 1)
        {
            setDetecting(false);
            return;
        }
        if(animating)
        {
            setDetecting(false);
            return;
        }
        if(!canSwipeBack())
        {
            setDetecting(false);
            return;
        }
        if(!controller.canSlideTo(controller.currentPage()))
        {
            setDetecting(false);
            return;
        }
        // Once SwipeStartListener sets dragging, the same event runs again through the dragging
        // branch so the page follows at once.
        dragTracker.detect(view, motionevent, flag, new SwipeStartListener(this));
        if(dragging)
            handleTouch(view, motionevent, flag, gesturelistener);
    }

    @Override
    protected void onStart(View view, boolean flag)
    {
        dragTracker.reset(view, flag);
        dragTracker.setDragThreshold(DisplayUtils.getScaleFactor(controller.getContext()) * Math.round(controller.getResources().getDisplayMetrics().density * 2.0F));
        // This call replaces the density-based threshold set just above, leaving a fixed 2.
        dragTracker.setDragThreshold(2.0F);
        // Only pans whose angle falls between 135 and 225 degrees are tracked.
        dragTracker.setMinAngle(135F);
        dragTracker.setMaxAngle(225F);
        flingTracker.reset(view, flag);
        flingTracker.setThreshold(dpToPx(view, 30));
        // A fresh offset for each gesture, so an earlier drag does not carry over.
        dragOffset = new PointF(0.0F, 0.0F);
        totalDeltaX = 0.0F;
        dragging = false;
    }

    @Override
    protected void handleTouchEnd(View view, MotionEvent motionevent, boolean flag, GestureListener gesturelistener)
    {
        // Gesture end takes the same path, so a finger-up during a drag still settles the page.
        handleTouch(view, motionevent, flag, gesturelistener);
    }
    boolean dragging;
    /**
     * Page x offset in pixels; the drag listener keeps it at zero or above.
     */
    PointF dragOffset;
    private final PanScroller dragTracker;
    private final LongPressDetector flingTracker;
    final SlideController controller;
    /**
     * True from settleSwipe until SettleEndListener runs.
     */
    boolean animating;
    /**
     * Sum of all pans seen by the start listener; on release it becomes the offset when no drag
     * move was applied.
     */
    float totalDeltaX;

    SwipeTouchHandler(SlideController slideController)
    {
        super();
        dragTracker = new PanScroller();
        flingTracker = new LongPressDetector();
        dragOffset = new PointF(0.0F, 0.0F);
        totalDeltaX = 0.0F;
        dragging = false;
        animating = false;
        controller = slideController;
    }
}
