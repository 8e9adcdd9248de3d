/*
 * Maps a tap to a cell on a page and reports it, with the cell's bounds, to a WordSelectListener.
 * handleTouch checks the listener type and page-bounds state, then feeds the tap detector; onStart
 * resets that detector.
 */
package app.core.reader.view.page.touch;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.reader.core.ui.reading.PageView;
import app.reader.core.ui.reading.PdfPageView;

public class WordSelectHandler extends GestureHandler {
    private final PdfPageView pdfView;
    private final TapDetector tapDetector = new TapDetector();

    public WordSelectHandler(final PdfPageView pdfView) {
        this.pdfView = pdfView;
    }

    @Override
    protected void handleTouch(View view, MotionEvent event, boolean first, final GestureListener gestureListener) {
        // Any other listener type switches detection off for this handler.
        if (!(gestureListener instanceof WordSelectListener)) {
            setDetecting(false);
            return;
        }

        final WordSelectListener wordSelectListener = (WordSelectListener) gestureListener;
        // Disabled page bounds skip the event but leave detection on.
        if (!pdfView.getPageBounds().isEnabled()) {
            return;
        }

        tapDetector.detect(view, event, first, new TapListener() {
            @Override
            public void onTap(GestureHandler handle, View view, PointF ppoint) {
                // The tap point is rounded to whole pixels, so 12.5 becomes 13 and 12.4 becomes
                // 12.
                Point point = new Point(Math.round(ppoint.x), Math.round(ppoint.y));
                // getPageAt pairs a page view with an index, and that index selects the cell whose
                // bounds are reported; a null result leaves consumed unset.
                Pair<PageView, Integer> data = pdfView.getPageAt(point);
                if (data != null) {
                    Rect rect = data.first.getPageDrawable().getCellBounds(data.second);
                    wordSelectListener.onWordSelected(data, rect);
                    setConsumed(true);
                }
            }

            @Override
            public void onTouchUp(View view, PointF ppoint) {

            }

            @Override
            public void onTouchDown(View view, PointF ppoint) {

            }

            @Override
            public void onTouchCancel(View view, PointF ppoint) {

            }
        });
    }

    @Override
    protected void onStart(View view, boolean redraw) {
        tapDetector.reset(view, redraw);
    }
}
