package app.core.ui.scroll;

import android.graphics.Rect;
import android.view.View;

/**
 * A scrolling view: its viewport over the content, its scroll state and how long it has rested
 * since its last scroll.
 */
public interface ListView2 {
    /**
     * The current state, as given by getScrollState.
     */
    enum ScrollState {
        IDLE, DRAG, SEEK, FLING, SMOOTH
    }

    /** How a direction may scroll past its content: NEVER, only when the content is larger, or ALWAYS. */
    enum ScrollMode {
        NEVER, AUTO, STRETCH, ALWAYS
    }

    /** Hears the content bounds change: the previous ones and the new ones. */
    interface BoundsListener {
        /**
         * Both bounds are passed, so a listener can compare the old and new content size.
         */
        void onContentBoundsChanged(ListView2 view, Rect previous, Rect current);
    }

    /** Hears the view scroll and its scroll state change. */
    interface ScrollPositionListener {
        void onViewScrolled(ListView2 view, boolean discretely);

        void onViewScrollStateChanged(ListView2 view, ScrollState oldState, ScrollState newState);
    }

    /** A parent of scrolling views that hears them scroll. */
    interface ScrollChangeListener {
        void onChildScrolled(ListView2 view, boolean discretely);

        void onChildScrollStateChanged(ListView2 view, ScrollState oldState, ScrollState newState);
    }

    /** Hears the scroll state change and the scroll come to rest (leftwards or not). */
    interface ScrollListener {
        void onScrollStateChanged(ListView2 listView, ScrollState oldScrollState, ScrollState newScrollState);

        /**
         * The flag comes from the view: whether the settled scroll went leftwards.
         */
        void onScrollSettled(ListView2 listView, boolean directionLeft);
    }

    /** Milliseconds since the list last stopped scrolling. */
    int getIdleTime();

    Rect getViewportBounds();

    int getMaxOverScrollHeight();

    ScrollState getScrollState();

    void smoothScrollTo(int x, int y, int duration, Runnable onComplete, Runnable onCancel);

    /** Views to redraw whenever the viewport moves. */
    void registerInvalidatedView(View view, boolean on);
}
