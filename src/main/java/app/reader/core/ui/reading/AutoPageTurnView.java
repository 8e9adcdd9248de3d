/*
 * Plays a multi-layer bitmap page as an animation inside the reader. A self-rescheduling runnable
 * steps pageIndex through the page data's layers and invalidates an inner FrameLayout, whose
 * onDraw fetches the matching bitmap slot from the shared PageBitmapCache. The first step is
 * posted only once this view is laid out, right after layer 0 is preloaded. A step is skipped,
 * while the loop keeps rescheduling, when auto play is off, the view is not on the pager's current
 * page, or the pager is busy or dragging. Detaching stops the loop, unregisters the touch listener
 * and releases the cache entries for this page.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.ViewParent;
import android.widget.FrameLayout;

import framework.page.FeatureHost;
import app.reader.common.util.UiThread;
import app.core.ui.scroll.DisplayUtils;
import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.PageSpan;

public class AutoPageTurnView extends BasePageView implements PageTouchListener {

    /**
     * Pager state looked up through FeatureHost; it supplies the flags and current page bounds
     * that gate each step, and receives this view as a touch listener.
     */
    private final PdfPageView pageTurnState;
    private final Runnable turnRunnable;
    private final FrameLayout pageView;
    private final Rect pageBounds;
    private final BitmapPageItem pageData;
    private int pageIndex = 0;
    /**
     * Cleared on detach so that an already posted runnable returns without stepping or
     * rescheduling.
     */
    private boolean running = true;
    private float fitScale;
    private boolean paused = false;
    private boolean autoPlayEnabled = true;

    public AutoPageTurnView(Context context,
                            BitmapPageItem pageData,
                            Rect pageBounds) {
        super(context);
        this.pageData = pageData;
        turnRunnable = new Runnable() {
            @Override
            public void run() {
                advanceFrame();
            }
        };
        this.pageBounds = pageBounds;
        pageTurnState = FeatureHost.get(getContext()).queryFeature(PdfPageView.class);
        autoPlayEnabled = pageTurnState.isPageSelected(128);
        DisplayUtils.postWhenLaidOut(this, new Runnable() {
            @Override
            public void run() {
                PageBitmapCache.getInstance().preload(pageData, 0, pageBounds.width(), pageBounds.height());
                turnRunnable.run();
            }
        });
        pageView = new FrameLayout(getContext()) {
            // The slot drawn last. It is kept so it can be redrawn while the cache has no slot
            // ready, and handed on once a different slot appears.
            BitmapSlot shownPage = null;
            {
                setWillNotDraw(false);
            }
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                BitmapSlot currentSlot = PageBitmapCache.getInstance().getSlot(pageData, pageIndex, pageBounds.width(), pageBounds.height());
                if(currentSlot != null) {
                    currentSlot.status = PageBitmapCache.SlotStatus.SHOW;
                    canvas.drawBitmap(currentSlot.bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
                    // Hand the previously shown slot over to the frame after the current one.
                    if(shownPage != currentSlot) {
                        if(shownPage != null) {
                            // With 4 layers and the current slot at index 3, nextSlot becomes 4
                            // and wraps to 0.
                            int nextSlot = currentSlot.slotIndex + 1;
                            if(nextSlot >= pageData.getLayerCount()) {
                                nextSlot = 0;
                            }
                            shownPage.slotIndex = nextSlot;
                            shownPage.status = PageBitmapCache.SlotStatus.DIRTY;
                        }
                    }
                    shownPage = currentSlot;
                } else {
                    // The previous bitmap is reused only while its status is still SHOW, so a slot
                    // already marked DIRTY for reuse is not drawn.
                    if(shownPage != null && shownPage.status == PageBitmapCache.SlotStatus.SHOW) {
                        canvas.drawBitmap(shownPage.bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
                    }
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int drawingWidth = pageBounds.width();
                int drawingHeight = pageBounds.height();
                // Largest factor that fits the page into the offered space: a 1080x1920 spec for a
                // 540x800 page gives min(2.0, 2.4) = 2.0. The view still measures itself at the
                // unscaled page size.
                fitScale = Math.min((float) width / drawingWidth, (float) height / drawingHeight);
                setMeasuredDimension(drawingWidth, drawingHeight);
            }
        };
        addView(pageView, null);
        pageTurnState.addPageTouchListener(this);
    }

    /**
     * Walks up the parents to the nearest PageView and returns true only when it is the same
     * object the pager returns from getPageBounds.
     */
    private boolean isAttachedToPager() {
        ViewParent rootView = getParent();
        PageView pageBoundsView = null;
        while (rootView != null) {
            if (rootView instanceof PageView) {
                pageBoundsView = (PageView) rootView;
                break;
            } else {
                rootView = rootView.getParent();
            }
        }
        return pageBoundsView != null && (pageTurnState.getPageBounds() == pageBoundsView);
    }private void advanceFrame() {
        if (!running) return;
        // Busy always blocks a step, but dragging blocks it only while paused is false.
        if (autoPlayEnabled && isAttachedToPager() && !(pageTurnState.isBusy() || (pageTurnState.isDragging() && !paused))) {
            pageIndex++;
            // Wraps to the first layer after the last, e.g. index 5 of 5 layers becomes 0.
            if (pageIndex >= pageData.getLayerCount()) {
                pageIndex = 0;
            }
            // The new index is preloaded before invalidating so onDraw can find its slot. If the
            // slot is not ready yet, onDraw keeps showing the previous bitmap.
            PageBitmapCache.getInstance().preload(pageData, pageIndex, pageBounds.width(), pageBounds.height());
            pageView.invalidate();
        }
        // Rescheduling continues only while the page data reports locked. The delay is getSizeOf
        // for the current index with a floor of 20, so a value of 0 still waits 20.
        if (pageData.isLocked()) {
            UiThread.postDelayed(turnRunnable, Math.max(pageData.getSizeOf(pageIndex), 20));
        }
    }      

    @Override
    public void onPageScrolled(PdfPageView pageTurnState, int pageCount, int pageIndex) {
        // Re-read on every scroll callback, so a change to this selection flag takes effect
        // without recreating the view.
        autoPlayEnabled = pageTurnState.isPageSelected(128);
    }

    @Override
    public void onRangeSelected(PdfPageView pageTurnState, PageSpan startPage, PageSpan endPage) {
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        pageTurnState.removePageTouchListener(this);
        // Runs after running is cleared, so a pending step cannot preload into the cache after the
        // release.
        PageBitmapCache.getInstance().release(pageData);
    }

    @Override
    public float getFitScale() {
        return fitScale;
    }
}
