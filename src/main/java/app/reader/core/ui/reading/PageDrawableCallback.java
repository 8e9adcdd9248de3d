/*
 * Serves as the Drawable callback for page drawables, turning their redraw and animation
 * scheduling requests into view invalidation and UI thread posts.
 */
package app.reader.core.ui.reading;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import app.pdf.layout.page.PageDrawable;
import app.reader.common.util.UiThread;

class PageDrawableCallback implements Drawable.Callback {
    final BookReaderView outer;

    PageDrawableCallback(BookReaderView bookReaderView) {
        this.outer = bookReaderView;
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        PageDrawable current;
        // The requesting drawable is ignored. Vertical scroll redraws the whole pages frame, other
        // animation types invalidate only the current page, and nothing is redrawn when there is
        // no current page.
        if (this.outer.pageController.getAnimationType() == AnimationType.VSCROLL) {
            this.outer.pagesView.getPagesFrameView().invalidate();
        } else if ((current = this.outer.pageController.getCurrentPage()) != null) {
            current.invalidateSelf();
        }
    }

    /**
     * Example: a frame due at uptime 5016 ms, requested at 5000 ms, is posted with a 16 ms delay.
     */
    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long j) {
        // Drawable animation frames run on the UI thread at the given uptime in milliseconds.
        UiThread.postDelayed(runnable, j - SystemClock.uptimeMillis());
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        // The runnable is cancelled whatever drawable is passed.
        UiThread.cancel(runnable);
    }
}
