package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import app.core.ui.scroll.DisplayUtils;

/**
 * The view that an overlay (AnnotationData) opens of a page item: it grows from the item's place on
 * the page (its static centre and scale) when shown and shrinks back when collapsed.
 */
public class BasePageView extends FrameLayout {
    /**
     * Starts collapsed: the view sits at the item's place until onShow.
     */
    private boolean collapsed = true;

    public BasePageView(Context context) {
        super(context);
    }

    /** Shown over the page: grows from the item's place. */
    public void onShow() {
        setCollapsed(false);
        Point center = getContentStaticCenter();
        float scale = getContentStaticScale();
        // Grows from the item's scale to full size about the item's centre. With a static scale of
        // 0.5 the view starts at half size.
        ScaleAnimation grow = new ScaleAnimation(scale, 1f, scale, 1f, center.x, center.y);
        grow.setDuration(DisplayUtils.getAnimationDuration(1));
        startAnimation(grow);
    }

    /** Taken off the page. */
    public void onHide() {
        // Clearing the animation also drops the shrunk state that onCollapse keeps, so the view is
        // full size again.
        clearAnimation();
    }

    /** Goes back to the item's place on the page. */
    public void onCollapse() {
        setCollapsed(true);
        Point center = getContentStaticCenter();
        float scale = getContentStaticScale();
        ScaleAnimation shrink = new ScaleAnimation(1f, scale, 1f, scale, center.x, center.y);
        shrink.setDuration(DisplayUtils.getAnimationDuration(1));
        // Keeps the shrunk size once the animation ends. Without it the view would spring back to
        // full size after collapsing.
        shrink.setFillAfter(true);
        startAnimation(shrink);
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /** The reader comes back to the front. */
    public void onResume() {
    }

    /** The reader goes to the back. */
    public void onPause() {
    }

    /** The scale at which the content fits the view. */
    public float getFitScale() {
        return 1f;
    }

    /** The centre of the item on the page, in this view's coordinates. */
    protected Point getContentStaticCenter() {
        return new Point(getWidth() / 2, getHeight() / 2);
    }

    /** The scale of the item on the page against the opened view. */
    protected float getContentStaticScale() {
        return 1f;
    }

    /** A child added without layout params fills the view. */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // A child added with null params gets MATCH_PARENT in both directions instead of
        // FrameLayout's default params.
        super.addView(child, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
