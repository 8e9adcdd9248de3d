/*
 * Lays children side by side, each at a multiple of the view's width, and shows one by scrolling
 * to it; setCurrentPage is the only path that changes the page, and smoothScrollTo maps an x
 * offset onto it. After each change or layout the flip state is told the page count and gives each
 * page a scale from its offset to the current page, with only the current page visible. Listeners
 * hear a change after the scroll and scales are applied.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.bookshelf.explorer.FlipCurve;
import app.core.ui.scroll.ListView2;
import app.main.core.ui.PageFlip;

/**
 * A pager whose children are pages side by side, one as wide as the view each; one is shown at a
 * time, changed by {@link #setCurrentPage} (no swiping). Its flip state scales the pages by their
 * distance from the one shown.
 */
public class FlipView extends FrameLayout implements ListView2 {
    public interface FlipListener {
        void onPageFlipped(int currentPage, int nextPage);
    }

    private final PageFlip.FlipState state;
    private FlipListener flipListener = null;
    private ScrollListener scrollListener = null;
    private int currentPage = 0;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = createState();
    }

    protected PageFlip.FlipState createState() {
        return createCurve();
    }

    protected PageFlip.FlipState createCurve() {
        return new FlipCurve();
    }

    public void setOnFlipListener(FlipListener listener) {
        flipListener = listener;
    }

    public void setOnScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        // Indexes outside 0 to childCount - 1 and the page already shown are ignored, so listeners
        // hear only real changes.
        if (page < 0 || page >= getChildCount() || page == currentPage) {
            return;
        }
        int old = currentPage;
        currentPage = page;
        scrollTo(page * getWidth(), 0);
        applyScales();
        if (flipListener != null) {
            flipListener.onPageFlipped(old, page);
        }
        if (scrollListener != null) {
            // The flag is true when the new page lies before the old one, e.g. going from 3 to 1.
            scrollListener.onScrollSettled(this, page < old);
        }
    }

    private void applyScales() {
        state.setPageCount(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            // The offset is negative for pages before the current one and zero for it; with
            // current page 2, child 0 gets -2.
            float scale = state.getScale(i - currentPage);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setVisibility(i == currentPage ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            page.layout(i * width, 0, i * width + page.getMeasuredWidth(), page.getMeasuredHeight());
        }
        // Scrolling again here keeps the current page in view after the width changes, since its x
        // position is currentPage * width.
        scrollTo(currentPage * width, 0);
        applyScales();
    }

    public int getContentWidth() {
        return Math.max(1, getWidth() * getChildCount());
    }

    @Override
    public int getIdleTime() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Rect getViewportBounds() {
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    }

    @Override
    public int getMaxOverScrollHeight() {
        return 0;
    }

    @Override
    public ScrollState getScrollState() {
        return ScrollState.IDLE;
    }

    @Override
    public void smoothScrollTo(int x, int y, int duration, Runnable onComplete, Runnable onCancel) {
        // E.g. width 600 and x 1300 give page 2; the jump is immediate, so onComplete runs at once
        // and onCancel is not used.
        setCurrentPage(getWidth() == 0 ? 0 : x / getWidth());
        if (onComplete != null) {
            onComplete.run();
        }
    }

    @Override
    public void registerInvalidatedView(View view, boolean on) {
    }
}
