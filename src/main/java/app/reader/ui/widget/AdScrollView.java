package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import app.core.ui.scroll.ListView2;
import app.core.ui.scroll.ScrollContainer;

/**
 * An ad hanging on a chain from the top of its frame: the ad may be pulled down past its place or
 * flung up out of sight. Its scroll listener hears the state change and each move of the ad.
 */
public class AdScrollView extends ScrollContainer {
    private Drawable chain = null;
    private ListView2.ScrollListener scrollListener = null;

    public AdScrollView(Context context) {
        this(context, null);
    }

    public AdScrollView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        // Vertical scrolling is kept on, so the ad can be pulled down or flung up.
        getScrollController().setVerticalMode(ScrollMode.ALWAYS);
    }

    /** The chain drawn from the frame's top down to the ad. */
    public void setTagChainDrawable(Drawable drawable) {
        chain = drawable;
        invalidate();
    }

    public void setOnScrollListener(ListView2.ScrollListener listener) {
        scrollListener = listener;
    }

    /** Puts the view in as the ad (the ad before it goes). */
    public void setAdContent(View content, ViewGroup.LayoutParams params) {
        // Only one ad at a time. dispatchDraw takes child 0 as the ad.
        removeAllViews();
        LayoutParams lp = new LayoutParams(params.width, params.height, android.view.Gravity.CENTER_HORIZONTAL);
        lp.topMargin = chain != null ? chain.getIntrinsicHeight() : 0; // the ad hangs below its chain
        addView(content, lp);
        attachContent(content, true);
        // Set again after attachContent so the new ad keeps the same scroll mode.
        getScrollController().setVerticalMode(ScrollMode.ALWAYS);
    }

    @Override
    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(this, oldState, newState);
        }
    }

    @Override
    protected void onScrollChanged(boolean discretely) {
        // Redrawn on each move so the chain follows the ad.
        invalidate();
        if (scrollListener != null) {
            scrollListener.onScrollSettled(this, discretely);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (chain != null && getChildCount() > 0) {
            View ad = getChildAt(0);
            int top = getViewportBounds().top; // the frame's top, in the content's place
            // Falls back to 2px when the drawable has no width of its own.
            int width = chain.getIntrinsicWidth() > 0 ? chain.getIntrinsicWidth() : 2;
            int x = ad.getLeft() + ad.getWidth() / 2;
            // The right edge is x + width - width/2, so odd widths stay exact: width 5 at x 100
            // spans 98 to 103. The bottom is at least top, so an ad flung above the frame leaves a
            // chain of zero height.
            chain.setBounds(x - width / 2, top, x + width - width / 2, Math.max(top, ad.getTop()));
            chain.draw(canvas);
        }
        // The chain is drawn before the children, so the ad covers its lower end.
        super.dispatchDraw(canvas);
    }
}
