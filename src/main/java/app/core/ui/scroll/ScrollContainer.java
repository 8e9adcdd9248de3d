package app.core.ui.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose children may be taller than it: it scrolls them through a {@link ScrollController},
 * which drags, flings and lets the content go a little past its ends, then springs it back.
 */
public class ScrollContainer extends FrameLayout implements ListView2 {
    private final Controller controller;
    private boolean horizontal = false;

    private class Controller extends ScrollController {
        Controller() {
            super(ScrollContainer.this);
        }

        @Override
        protected void onViewportPositionChanged(int x, int y) {
            // This calls FrameLayout's scrollTo, not this class's override, which would stop the
            // controller and call back into it.
            ScrollContainer.super.scrollTo(x, y);
        }

        @Override
        protected void drawContent(Canvas canvas) {
            // The children are drawn by FrameLayout's dispatchDraw, because this class's
            // dispatchDraw hands drawing to the controller.
            ScrollContainer.super.dispatchDraw(canvas);
        }

        @Override
        protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
            ScrollContainer.this.onScrollStateChanged(oldState, newState);
        }

        @Override
        protected void onScrollChanged(boolean discretely) {
            ScrollContainer.this.onScrollChanged(discretely);
        }
    }

    /** The scroll state changed (a subclass hears it). */
    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
    }

    /** The viewport moved (a subclass hears it). */
    protected void onScrollChanged(boolean discretely) {
    }

    public ScrollContainer(Context context) {
        this(context, null);
    }

    public ScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        controller = new Controller();
        // By default the frame scrolls only vertically, and the content may be pulled 50dp past
        // either end.
        controller.setHorizontalMode(ScrollMode.NEVER);
        controller.setOverScrollY(DisplayUtils.dp(context, 50));
    }

    public ScrollController getScrollController() {
        return controller;
    }

    public void setThumbEnabled(boolean enabled) {
        controller.setScrollbarsVisible(enabled);
    }

    /** LinearLayout.HORIZONTAL lays the children out one after another across and scrolls across. */
    public void setOrientation(int orientation) {
        horizontal = orientation == android.widget.LinearLayout.HORIZONTAL;
        controller.setHorizontalMode(horizontal ? ScrollMode.AUTO : ScrollMode.NEVER);
        requestLayout();
    }

    /** The content (a child already added) scrolls up and down where scrollable, else stays put. */
    public void attachContent(View content, boolean scrollable) {
        // Only the vertical scroll mode changes; the child must already be in the frame.
        controller.setVerticalMode(scrollable ? ScrollMode.AUTO : ScrollMode.NEVER);
    }

    public int getContentWidth() {
        return controller.getContentWidth();
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // Scrolling across, a child with WRAP_CONTENT or MATCH_PARENT width is measured with an
        // unbounded width, so it may be wider than the frame.
        if (horizontal && lp.width < 0) { // across, a child as wide as it likes
            int heightSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
            return;
        }
        int widthSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width);
        // a child as tall as it likes, or as tall as its layout says
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The frame first places the children by their gravity. When scrolling across, the loop
        // then moves them into one row, keeping each child's top.
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = 0;
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (horizontal) {
                    child.layout(x, child.getTop(), x + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
                    x += child.getMeasuredWidth();
                    // The content is never narrower than the frame. With a 400px frame, no padding
                    // and two children 300px wide, x goes 300 then 600, and the width becomes 600.
                    width = Math.max(width, x + getPaddingRight());
                }
                // The content height is the lowest child bottom plus the bottom padding; with no
                // visible children it is 0.
                height = Math.max(height, child.getBottom() + getPaddingBottom());
            }
        }
        // The bounds are set before the controller hears of the layout, so that step sees this
        // pass's extents.
        controller.setContentBounds(0, 0, width, height);
        controller.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The content is drawn through the controller, which calls drawContent; the scrollbars are
        // drawn after it, on top.
        controller.draw(canvas);
        controller.drawScrollbars(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The controller decides whether to take a gesture away from the children.
        return controller.dispatchGestureEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return controller.dispatchTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        // A scrollTo from outside stops any fling or spring and jumps there. The viewport then
        // moves through onViewportPositionChanged.
        controller.stopAndScrollToPixels(x, y);
    }

    @Override
    public int getIdleTime() {
        return controller.getIdleTime();
    }

    @Override
    public Rect getViewportBounds() {
        return controller.getViewportBounds();
    }

    /** How far the content may be pulled past its top and bottom. */
    public void setMaxOverScrollHeight(int height) {
        controller.setOverScrollY(height);
    }

    @Override
    public int getMaxOverScrollHeight() {
        return controller.getMaxOverScrollHeight();
    }

    @Override
    public ScrollState getScrollState() {
        return controller.getScrollState();
    }

    @Override
    public void smoothScrollTo(int x, int y, int duration, Runnable onComplete, Runnable onCancel) {
        controller.smoothScrollTo(x, y, duration, onComplete, onCancel);
    }

    @Override
    public void registerInvalidatedView(View view, boolean on) {
        controller.registerInvalidatedView(view, on);
    }
}
