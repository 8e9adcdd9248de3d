package app.reader.ui.widget;

import android.view.View;

/**
 * What hears the turning of a reader's pages: the callback told that a turn met the first or the
 * last page, and the guard asked whether a turn may start from the page shown.
 */
public class FlipListener {
    public interface FlipCallback {
        void onStartReached(View pagesView);

        void onEndReached(View pagesView);
    }

    public interface FlipGuard {
        boolean canFlipNext(View pagesView, View page);

        boolean canFlipPrevious(View pagesView, View page);
    }
}
