/*
 * Shows a rendered page item as a fold-out popup. The item's bitmap is cut into a left and a right
 * slice laid side by side, and one slice starts rotated by 90 degrees. An expand button sits in an
 * overlay at the item's bottom-right corner and calls the inherited expand(). When the popup's
 * page view shows, FlipContainer animates the rotated slice flat and the content is revealed; on
 * collapse the slice turns back, and on hide the running animation is finished. Both slices draw
 * from the one bitmap the item supplies.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.RenderedItem;
import app.reader.res.AppResources.DrawableIds;
import app.core.ui.scroll.DisplayUtils;
import app.reader.common.ui.FlipLayout;

public class ExpandPosterPopup extends AnnotationData {

    private final FlipContainer flipView;
    final RenderedItem reader;

    /**
     * Builds the flip container and the expand button before calling refresh(), so the refreshed
     * popup already holds both views. The reader is kept in a field because the page view and
     * FlipContainer later read its frame, bounds and bitmap.
     */
    public ExpandPosterPopup(Context context, Page page, final RenderedItem reader, Rect rect) {
        super(context, page, rect, reader);
        this.reader = reader;
        this.flipView = new FlipContainer(context);

        // -2 is WRAP_CONTENT, so the container takes the size its two slices measure to.
        getWatchingView().addView(flipView, new FrameLayout.LayoutParams(-2, -2));
        setDrawBorder(false);

        ImageView expand = new ImageView(getContext());
        expand.setScaleType(ImageView.ScaleType.CENTER);
        expand.setImageDrawable(getResources().getDrawable(DrawableIds.reading__shared__expand_poster));
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });

        // Bounds of the item on the page, used to place the button inside the item rather than at
        // the popup's edge.
        Rect froms = page.getHandle().boundsOf(reader);

        final int margin = DisplayUtils.dpToPx(context, 15);

        final FrameLayout container = new FrameLayout(context);
        // The right and bottom padding add the gap between the popup rect and the item bounds, so
        // with Gravity.BOTTOM|RIGHT the button lands one margin inside the item's corner; e.g.
        // rect.right 1000, froms.right 900 and a 45px margin give 145px of right padding.
        container.setPadding(margin, margin, rect.right - froms.right + margin, rect.bottom - froms.bottom + margin);
        container.addView(expand, new FrameLayout.LayoutParams(-2, -2));
        addOverlay(container, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT));

        refresh();
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    @Override
    public BasePageView createPageView(PageItem paragraph) {
        return new ExpandPageView(getContext());
    }

    @Override
    public boolean isDismissOnOutside() {
        return false;
    }

    @Override
    public boolean isOverlayFocusable() {
        return false;
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {

    }

    /**
     * Page view that ties the popup's lifecycle to FlipContainer's animations.
     */
    public class ExpandPageView extends BasePageView {


        public ExpandPageView(Context context) {
            super(context);
        }

        @Override
        public void onHide() {
            super.onHide();
            ExpandPosterPopup.this.finishAnimation();
        }

        @Override
        public void onShow() {
            super.onShow();
            // Starts flattening the rotated slice before the content reveal begins.
            flipView.flipOut();
            ExpandPosterPopup.this.revealContent();
        }

        @Override
        public void onCollapse() {
            // Marks the view collapsed, then turns the slice back to its starting angle.
            setCollapsed(true);
            flipView.flipIn();
        }

        @Override
        protected Point getContentStaticCenter() {
            // Centre of the item's frame, taken from the frame rect itself.
            return new Point(reader.getFrame().centerX(), reader.getFrame().centerY());
        }

        @Override
        protected float getContentStaticScale() {
            // Ratio of the item's width to its frame width; e.g. width 300 in a 600-wide frame
            // gives 0.5.
            return (float) reader.getWidth() / (float) reader.getFrame().width();
        }
    }

    /**
     * Horizontal row of two FlipLayouts, each holding a view that paints one slice of the item
     * bitmap at its source size.
     */
    class FlipContainer extends LinearLayout {

        private final FlipLayout leftFlip;
        private final FlipLayout rightFlip;
        private final View leftView;
        private final View rightView;
        private final int viewWidth;
        private final int viewHeight;
        final Bitmap bitmap;
        final Rect leftRect;
        final Rect rightRect;

        public FlipContainer(Context context) {
            super(context);

            // Lets the slices draw past this layout's bounds while they are rotated.
            setClipChildren(false);

            // Full image size, used to stretch a slice out to the image's edge.
            viewWidth = reader.getLayer().getImageWidth();
            viewHeight = reader.getLayer().getImageHeight();
            bitmap = reader.getBitmap();

            // When the flag is false, each slice reaches from the item bounds to the image edge
            // over full height; with a 1000x800 image and bounds from x=200 to x=700, the left
            // slice is (0,0,200,800) and the right (700,0,1000,800).
            leftRect = reader.isVisible() ? reader.getBounds() : new Rect(0, 0, reader.getBounds().left, viewHeight);
            rightRect = reader.isLoaded() ? reader.getBounds() : new Rect(reader.getBounds().right, 0, viewWidth, viewHeight);

            leftView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    // The destination rect comes from a shared pool and goes back after drawing,
                    // so onDraw allocates no Rect; it matches the slice's size, so the bitmap is
                    // copied at 1:1 scale.
                    Rect rect = DisplayUtils.rectPool.acquire();
                    rect.set(0, 0, leftRect.width(), leftRect.height());
                    canvas.drawBitmap(bitmap, leftRect, rect, null);
                    DisplayUtils.rectPool.release(rect);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Ignores the parent's specs and measures exactly to the slice size.
                    setMeasuredDimension(leftRect.width(), leftRect.height());
                }
            };

            rightView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    Rect rect = DisplayUtils.rectPool.acquire();
                    rect.set(0, 0, rightRect.width(), rightRect.height());
                    canvas.drawBitmap(bitmap, rightRect, rect, null);
                    DisplayUtils.rectPool.release(rect);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(rightRect.width(), rightRect.height());
                }
            };

            leftFlip = new FlipLayout(context);
            leftFlip.addView(leftView, new FlipLayout.FlipLayoutParams(-2, -2, Gravity.CENTER));

            rightFlip = new FlipLayout(context);
            rightFlip.addView(rightView, new FlipLayout.FlipLayoutParams(-2, -2, Gravity.CENTER));

            addView(leftFlip, new LinearLayout.LayoutParams(-2, -2));
            addView(rightFlip, new LinearLayout.LayoutParams(-2, -2));

            setOrientation(HORIZONTAL);

            // The left and right pivots mirror each other, so the two slices hinge on opposite
            // sides.
            FlipLayout.FlipTransform left = new FlipLayout.FlipTransform();
            left.setPivot(1, 0.5f);

            FlipLayout.FlipTransform right = new FlipLayout.FlipTransform();
            right.setPivot(0, 0.5f);

            // Only one slice starts rotated, chosen by reader.isVisible(); flipOut and flipIn test
            // the same flag, so they animate that same slice.
            if (reader.isVisible()) {
                left.setRotation(-90);
            } else {
                right.setRotation(90);
            }

            leftFlip.setTransform(leftView, left);
            rightFlip.setTransform(rightView, right);
        }

        // Animates the folded half flat.
        public void flipOut() {
            // Builds a fresh transform with the constructor's pivot, because animateTransform
            // takes a whole transform, and aims it at rotation 0.
            if (reader.isVisible()) {
                FlipLayout.FlipTransform left = new FlipLayout.FlipTransform();
                left.setPivot(1, 0.5f);
                left.setRotation(0f);
                leftFlip.animateTransform(leftView, left, DisplayUtils.getAnimationDuration(1));
            } else {
                FlipLayout.FlipTransform right = new FlipLayout.FlipTransform();
                right.setPivot(0, 0.5f);
                right.setRotation(0f);
                rightFlip.animateTransform(rightView, right, DisplayUtils.getAnimationDuration(1));
            }
        }

        // Animates the half back to its folded position.
        public void flipIn() {
            // Targets the same angle the constructor gave, -90 for the left slice or 90 for the
            // right, so repeated show and collapse cycles return to the starting pose.
            if (reader.isVisible()) {
                FlipLayout.FlipTransform left = new FlipLayout.FlipTransform();
                left.setPivot(1, 0.5f);
                left.setRotation(-90);
                leftFlip.animateTransform(leftView, left, DisplayUtils.getAnimationDuration(1));
            } else {
                FlipLayout.FlipTransform right = new FlipLayout.FlipTransform();
                right.setPivot(0, 0.5f);
                right.setRotation(90f);
                rightFlip.animateTransform(rightView, right, DisplayUtils.getAnimationDuration(1));
            }
        }
    }
}
