/*
 * Draws a category tile that shows up to four book covers in a 2x2 grid over whatever the
 * superclass draws. setBook loads the category's records through the queried PageDrawableBase
 * feature, binds the first four as covers and hides the other slots. setBounds places each cover
 * through layoutShadow. startFadeIn starts an alpha animation whose value, read during draw,
 * becomes animationProgress: while it runs, covers slide toward the next slot and the fourth
 * shrinks away. Redraw and scheduling requests from the covers come back through this drawable and
 * the UI thread.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.List;

import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import app.reader.ui.widget.PageObject;
import app.reader.ui.widget.ShadowDrawable;
import app.reader.res.AppResources;
import app.core.ui.scroll.DisplayUtils;
import app.reader.common.util.UiThread;
import framework.page.FeatureHost;

public class BookStackDrawable extends ShadowDrawable {

    /**
     * One cover per grid slot; index i sits in row i / 2 and column i % 2.
     */
    private final PageObject[] shadows = new PageObject[4];
    private final PageDrawableBase features;
    /**
     * Reused on every frame to receive the fade animation's current alpha, so draw allocates no
     * Transformation.
     */
    private final Transformation transformation = new Transformation();

    private ShelfCategory book;
    private AlphaAnimation fadeAnimation = null;
    private float animationProgress = 0;
    private int alpha = 255;
    /**
     * Reentrancy guard, because a cover's invalidation comes back into invalidateSelf through
     * shadowCallback while this drawable is already invalidating its covers.
     */
    private boolean invalidating = false;

    /**
     * Installed on every cover, so a cover's redraw request repaints this whole tile and its
     * scheduled runnables run on the UI thread.
     */
    private final Callback shadowCallback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // `when` is an absolute uptime, so it is turned into a delay measured from now.
            UiThread.postDelayed(what, when - android.os.SystemClock.uptimeMillis());
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            UiThread.removeCallbacks(what);
        }
    };

    public BookStackDrawable(Context context) {
        super(context, true);
        features = FeatureHost.of(context).queryFeature(PageDrawableBase.class);
        initShadows();
    }

    /**
     * Covers start hidden and are shown only when setBook binds a record to them.
     */
    private void initShadows() {
        for (int i = 0; i < shadows.length; i++) {
            PageObject shadow = new PageObject(context, AppResources.DrawableIds.general__shared__book_category_book_shadow);
            shadow.setCallback(shadowCallback);
            shadow.setVisible(false, false);
            shadows[i] = shadow;
        }
    }

    /**
     * Slot bounds depend on this drawable's own bounds, so this runs after they change.
     */
    private void updateShadowBounds() {
        for (int i = 0; i < shadows.length; i++) {
            PageObject shadow = shadows[i];
            shadow.setBounds(computeBounds(shadow.getBounds(), i));
        }
        invalidateSelf();
    }

    private Rect computeBounds(Rect bounds, int index) {
        return layoutShadow(getBounds(), bounds, index);
    }

    /**
     * Moves slot index toward slot index + 1 while keeping the source slot's size. The factor
     * progress / 0.9 - 1 / 9 maps the fade range 0.1 to 1.0 onto 0 to 1; for example, progress
     * 0.55 gives 0.5, which is halfway. The last slot has no next slot, so it stays in place.
     */
    private void computeAnimatedBounds(Rect bounds, int index) {
        if (animationProgress == 0) {
            bounds.set(shadows[index].getBounds());
        } else {
            int nextIndex = index + 1;
            if (nextIndex < shadows.length) {
                PageObject from = shadows[index];
                PageObject to = shadows[nextIndex];
                Rect nextBounds = DisplayUtils.rectPool.obtain();
                nextBounds.set(to.getBounds());
                float left = from.getBounds().left + (animationProgress / 0.9f - 1f / 9f) * (nextBounds.left - from.getBounds().left);
                float right = left + from.getBounds().width();
                float top = from.getBounds().top + (animationProgress / 0.9f - 1f / 9f) * (nextBounds.top - from.getBounds().top);
                float bottom = top + from.getBounds().height();
                bounds.set((int) left, (int) top, (int) right, (int) bottom);
                DisplayUtils.rectPool.release(nextBounds);
            } else {
                bounds.set(shadows[index].getBounds());
            }
        }
    }

    /**
     * Fades from 0.1 to 1.0 with the final value kept after the end. The start time is set lazily
     * by the next draw. Returns slot 0's layout in outRect.
     */
    public Rect startFadeIn(Rect outRect, long duration) {
        fadeAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setFillEnabled(true);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        invalidateSelf();
        return computeBounds(outRect, 0);
    }

    // Places the cover at the given position of a 2x2 grid inside the padded bounds.
    public Rect layoutShadow(Rect bounds, Rect outRect, int position) {
        // All sizes are derived from the padded width. For a width of 256, height is 356, a book
        // is about 107.8 by 149.9, the horizontal space is 12, and the vertical space and top pad
        // are 10 and 8.
        Rect p = padding;
        float width = bounds.width() - p.left - p.right;
        float height = 1.390625f * width;
        float bookWidth = width * 0.42105263f;
        float bookHeight = 0.42105263f * height;
        float space = width * 12f / 256f;
        float vspace = height * 10f / 356f;
        float padTop = height * 8f / 356f;

        int rowPos = position / 2;
        int colPos = position % 2;

        RectF layout = DisplayUtils.rectFPool.obtain();
        // The width left after two books and two side spaces is split into three equal gaps. With
        // width 256 each gap is about 5.47, so column 0 starts at about 17.5 and column 1 at about
        // 130.7. Rows use the same rule, with the top pad taken off the height.
        layout.left = space + (width - space * 2f - bookWidth * 2f) / 3f * (colPos + 1) + colPos * bookWidth;
        layout.right = layout.left + bookWidth;
        layout.top = vspace + (height - vspace - padTop - bookHeight * 2f) / 3f * (rowPos + 1) + rowPos * bookHeight;
        layout.bottom = layout.top + bookHeight;
        layout.offset(p.left, p.top);

        // outRect gets the full-size width and height centered on the slot, not the slot's size.
        // draw later scales it by 0.42105263 around its center so that it lands on the slot.
        outRect.left = Math.round(layout.centerX() - width / 2f) + getOffset().left;
        outRect.top = Math.round(layout.centerY() - height / 2f) + getOffset().top;
        outRect.right = Math.round(outRect.left + width);
        outRect.bottom = Math.round(outRect.top + height);
        DisplayUtils.rectFPool.release(layout);
        return outRect;
    }

    /**
     * Clears any fade, so the new covers are drawn in their resting slots.
     */
    public void setBook(ShelfCategory book) {
        this.book = book;
        this.fadeAnimation = null;
        this.animationProgress = 0;
        if (this.book == null) {
            for (int i = 0; i < shadows.length; i++) {
                shadows[i].setVisible(false, false);
            }
        } else {
            // Only the first four records are shown; each one is cast to BookItem before it is
            // bound.
            List<DbRecord> orderBooks = features.loadRecords(this.book);
            for (int i = 0; i < shadows.length; i++) {
                if (i < orderBooks.size()) {
                    shadows[i].bindCover((BookItem) orderBooks.get(i), true);
                    shadows[i].setVisible(true, false);
                } else {
                    shadows[i].setVisible(false, false);
                }
            }
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The first frame after startFadeIn sets the start time. Each frame while the fade runs
        // calls invalidateSelf to request the next frame. When the fade ends, animationProgress
        // stays at 1.0, which leaves the covers shifted one slot and the fourth cover scaled to
        // zero until setBook resets it.
        long current = AnimationUtils.currentAnimationTimeMillis();
        if (fadeAnimation != null && !fadeAnimation.hasEnded()) {
            if (!fadeAnimation.hasStarted()) {
                fadeAnimation.setStartTime(current);
            }
            fadeAnimation.getTransformation(current, transformation);
            animationProgress = transformation.getAlpha();
            invalidateSelf();
        }

        for (int i = 0; i < shadows.length; i++) {
            PageObject shadow = shadows[i];
            if (shadow.isVisible()) {
                Rect scaledBounds = DisplayUtils.rectPool.obtain();
                computeAnimatedBounds(scaledBounds, i);
                // The fourth cover is scaled around its own center by (1 - progress) * 0.42105263,
                // so it has slot size at rest and vanishes at progress 1.
                if (i == shadows.length - 1 && animationProgress != 0) {
                    // The last cover shrinks away while the animation runs.
                    canvas.save();
                    canvas.translate(shadow.getBounds().centerX(), shadow.getBounds().centerY());
                    canvas.scale((1.0f - animationProgress) * 0.42105263f, (1.0f - animationProgress) * 0.42105263f);
                    canvas.translate(-shadow.getBounds().centerX(), -shadow.getBounds().centerY());
                    shadow.draw(canvas);
                    canvas.restore();
                } else {
                    // Other covers borrow the interpolated bounds only for this draw and then get
                    // their laid-out bounds back, so the animation never changes their stored
                    // layout.
                    canvas.save();
                    canvas.scale(0.42105263f, 0.42105263f, scaledBounds.centerX(), scaledBounds.centerY());
                    Rect bounds = DisplayUtils.rectPool.obtain();
                    bounds.set(shadow.getBounds());
                    shadow.setBounds(scaledBounds);
                    shadow.draw(canvas);
                    shadow.setBounds(bounds);
                    DisplayUtils.rectPool.release(bounds);
                    canvas.restore();
                }
                DisplayUtils.rectPool.release(scaledBounds);

            }
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void invalidateSelf() {
        if (invalidating) return;
        invalidating = true;
        super.invalidateSelf();
        // The null checks cover calls made before the field initializers or initShadows have
        // filled the array.
        if (shadows != null) {
            for (Drawable dr : shadows) {
                if (dr != null) {
                    dr.invalidateSelf();
                }
            }
        }
        invalidating = false;
    }

    @Override
    public void setAlpha(int a) {
        // The stored alpha is used only to skip repeated values; the value itself is forwarded to
        // each cover.
        if (alpha != a) {
            this.alpha = a;
            for (Drawable dr : shadows) {
                if (dr != null) {
                    dr.setAlpha(a);
                }
            }
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The superclass bounds are set first because layoutShadow reads getBounds().
        super.setBounds(left, top, right, bottom);
        updateShadowBounds();
    }
}
