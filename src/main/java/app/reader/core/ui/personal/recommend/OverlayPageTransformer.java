/*
 * Stacks ViewPager pages into a deck: the current page and the pages to its left stay
 * untransformed and clickable, while each page to the right is pulled back over the current one,
 * shrunk and faded by its distance. For those pages, translating by minus width times position
 * cancels the pager's own layout offset, and TRANS_OFFSET then shifts the page slightly to the
 * right. The offsets are converted from dp to pixels once, when the class is initialised.
 */
package app.reader.core.ui.personal.recommend;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.duokan.reader.DkApp;

import app.reader.res.AppResources;
import app.core.ui.scroll.DisplayUtils;

public class OverlayPageTransformer implements ViewPager.PageTransformer {

    /**
     * The fade applied per unit of position, giving alpha 0.8 for a page one step away.
     */
    private static final float DEFAULT_ALPHA = 0.2f;
    /**
     * Computed through DkApp.get() at class load, so the application must exist before this class
     * is first used.
     */
    private static final float SCALE_OFFSET = DisplayUtils.dp2px(DkApp.get(), 20.0F);
    private static final float TRANS_OFFSET = DisplayUtils.dp2px(DkApp.get(), 24.0F);
    private int mOverlayCount;

    public OverlayPageTransformer(int overlayCount) {
        mOverlayCount = overlayCount;
    }

    public OverlayPageTransformer(int overlayCount, float targetScale, float targetAlpha) {
        mOverlayCount = overlayCount;
    }

    private void applyOverlayTransform(View view, float position) {
        // The scale shrinks linearly by SCALE_OFFSET pixels per page. Example: width 1000 and an
        // offset of 60 px give 0.94 at position 1.
        final float targetScale = (view.getWidth() - SCALE_OFFSET * position) / view.getWidth();
        // The layout may lack this child, so the alpha changes below apply only when it is found.
        View cover = view.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_layout);

        view.setScaleX(targetScale);
        view.setScaleY(targetScale);

        final float targetTransX, base;
        // This branch covers the page sliding in during a swipe. Example: position 0.5, width 1000
        // and an offset of 72 px give a translation of -500 + 36 = -464 and alpha 0.9.
        if (position <= 1) {
            base = view.getWidth() * position;
            targetTransX = -base + position * TRANS_OFFSET;
            if (cover != null) {
                float alpha = 1.0F - position * DEFAULT_ALPHA;
                view.setAlpha(alpha);
                cover.setAlpha(alpha);
            }
        } else {
            // Every page further back gets the same full TRANS_OFFSET, so they stack in one spot.
            // They fade twice as fast with the cover hidden, so position 2 gives alpha 0.2.
            base = view.getWidth() * position;
            targetTransX = -base + TRANS_OFFSET;

            if (cover != null) {
                view.setAlpha(1.0F - position * DEFAULT_ALPHA * 2);
                cover.setAlpha(0);
            }
        }

        view.setTranslationX(targetTransX);
    }

    @Override
    public void transformPage(View view, float position) {
        // The current and earlier pages stay in place; later pages are stacked behind the current one
        if (position <= 0) {
            view.setTranslationX(0);
            // Only pages at or left of the current one are made clickable; the stacked pages
            // behind get setClickable(false).
            view.setClickable(true);
            return;
        }

        applyOverlayTransform(view, position);
        view.setClickable(false);
    }
}
