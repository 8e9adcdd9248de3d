package app.reader.ui.widget;

import android.view.View;

/**
 * What hears the turning of a reader's pages: the callback told that a turn met the first or the
 * last page, and the guard asked whether a turn may start from the page shown.
 */
public class FlipListener {
    public interface FlipCallback {
        /**
         * Told when a turn meets the first page; onEndReached is told for the last.
         */
        void onStartReached(View pagesView);

        void onEndReached(View pagesView);
    }

    public interface FlipGuard {
        /**
         * Returning false keeps the shown page; no turn starts.
         */
        boolean canFlipNext(View pagesView, View page);

        boolean canFlipPrevious(View pagesView, View page);
    }

    /** A turn of the pages that the reading menu hears (the reader's own event says which page is shown). */
    public static class PageEvent {
        /** The view that shows the page turned to; null where the pages have no view of their own. */
        protected View pageView = null;

        public View getPageView() {
            return pageView;
        }
    }

    /** The way the pages follow one another. */
    public enum PageLayout {
        LEFT_TO_RIGHT, TOP_TO_BOTTOM
    }

    /** An item of a pages view: a page that its adapter binds to a page view. */
    public interface FlipItem {
    }
}
