/*
 * Detects taps and reports any link under them to a LinkTapListener. If the gesture's listener is
 * another type, detection is switched off; when page bounds are disabled, events are dropped. A
 * detected tap is rounded to integer coordinates and passed to hitTest, which asks the current
 * tile for a link at that point and then at points offset vertically. A found link goes to
 * onLinkTapped and marks the gesture consumed; a tap with no link leaves consumed unchanged.
 */
package app.core.reader.view.page.touch;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.pdf.layout.page.DocumentSource;
import app.pdf.layout.page.PageHandle;
import app.reader.core.ui.reading.PdfPageView;

public class TapHandler extends GestureHandler {
    private final TapDetector tapDetector;
    private final PdfPageView readerView;

    public TapHandler(final PdfPageView readerView) {
        super();
        this.tapDetector = new TapDetector();
        this.readerView = readerView;
    }

    @Override
    protected void handleTouch(final View view, final MotionEvent event, boolean consumed, final GestureListener gestureListener) {
        if (!(gestureListener instanceof LinkTapListener)) {
            setDetecting(false);
            return;
        }

        final LinkTapListener listener = (LinkTapListener) gestureListener;
        if (!readerView.getPageBounds().isEnabled()) {
            return;
        }
        tapDetector.detect(view, event, consumed, new TapListener() {
            @Override
            public void onTouchDown(final View view, final PointF downLocation) {
            }

            @Override
            public void onTouchUp(final View view, final PointF location) {
            }

            @Override
            public void onTouchCancel(final View view, final PointF location) {
            }

            @Override
            public void onTap(final GestureHandler handler, final View view, final PointF location) {
                // Rounded, not truncated: (10.5, 4.4) becomes (11, 4).
                final Point pageLocation = new Point(Math.round(location.x), Math.round(location.y));
                final DocumentSource link = hitTest(pageLocation);
                if (link != null) {
                    listener.onLinkTapped(TapHandler.this, view, link);
                    setConsumed(true);
                }
            }
        });
    }

    // Also tries half a line above and below the tapped point
    private DocumentSource hitTest(final Point location) {
        final PageHandle tile = readerView.getCurrentTile();
        if (tile != null) {
            DocumentSource s = tile.locate(location);
            if (s == null) {
                s = tile.locate(new Point(location.x, location.y - tile.getLayoutInfo().height / 2));
            }
            if (s == null) {
                s = tile.locate(new Point(location.x, location.y + tile.getLayoutInfo().height / 2));
            }
            return s;
        }
        return null;
    }


    @Override
    protected void onStart(final View view, final boolean proxy) {
        tapDetector.reset(view, proxy);
    }
}
