/*
 * Selects the annotation frame drawn under a single tap on a page. handleTouch passes events to a
 * long-lived TapDetector only while the view's page bounds are enabled. On a detected tap,
 * toggleAnnotationAt finds the page under the point, gathers the document's frames whose positions
 * intersect that page's range, and hit-tests their on-screen rectangles. The first hit is selected
 * in the reader view and the gesture is marked consumed. onStart resets the detector.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.reader.core.document.layout.Annotation;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.Span;
import app.document.view.spread.EpubDocument;
import app.document.view.spread.FlowPosition;
import app.reader.core.ui.reading.PageView;
import app.reader.core.ui.reading.PdfPageView;

public class AnnotationTapHandler extends GestureHandler {
    private final TapDetector tapDetector;
    private final PdfPageView readerView;

    public AnnotationTapHandler(final PdfPageView readerView) {
        super();
        this.tapDetector = new TapDetector();
        this.readerView = readerView;
    }

    @Override
    protected void handleTouch(final View view, final MotionEvent event, boolean consumed, final GestureListener gestureListener) {
        // With page bounds disabled the event is dropped without calling setDetecting or
        // setConsumed.
        if (!readerView.getPageBounds().isEnabled()) {
            return;
        }
        // A fresh TapListener is built per event; only onTap does any work.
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
                final boolean consumed = toggleAnnotationAt(view, gestureListener, location);
                // Consumed reflects the tap outcome: true only when an annotation was selected.
                setConsumed(consumed);
            }
        });
    }

    /**
     * Returns false when no ready page is under the point or no frame rectangle contains it.
     */
    private boolean toggleAnnotationAt(final View view, final GestureListener gestureListener, final PointF location) {
        final PageView page = readerView.getPointInPage((int) location.x, (int) location.y);
        if (page != null && page.isReady()) {
            final List<Annotation> target = new LinkedList<Annotation>();
            // The casts require an EpubDocument and FlowPosition range ends; any other type throws
            // ClassCastException.
            final EpubDocument document = (EpubDocument) readerView.getDocument();
            final Range range = page.getPageDrawable().getRange();
            final FlowPosition startPoint = (FlowPosition) range.getStart();
            final List<Annotation> startPointAnnotations =
                document.getComicsFrames(startPoint.getChapterIndex());
            for (final Annotation a : startPointAnnotations) {
                if (range.intersect((Span) a.getPosition())) {
                    target.add(a);
                }
            }
            final FlowPosition endPoint = (FlowPosition) range.getEnd();
            // A page crossing a chapter boundary also checks the end chapter. When both ends share
            // a chapter this is skipped, so no frame is added twice.
            if (endPoint.getChapterIndex() != startPoint.getChapterIndex()) {
                final List<Annotation> endPointAnnotations =
                    document.getComicsFrames(endPoint.getChapterIndex());
                for (final Annotation a : endPointAnnotations) {
                    if (range.intersect((Span) a.getPosition())) {
                        target.add(a);
                    }
                }
            }
            // Candidates are tested in insertion order, start chapter first, so where rectangles
            // overlap the earlier frame wins. A null or empty rect array skips that frame.
            for (final Annotation a : target) {
                final Rect[] areas = readerView.getAnnotationRects(a.getPosition());
                if (areas != null && areas.length > 0) {
                    for (final Rect rect : areas) {
                        // Tap coordinates are truncated, so (10.9, 4.2) tests pixel (10, 4).
                        if (rect.contains((int) location.x, (int) location.y)) {
                            readerView.selectAnnotation(a.getPosition(), true);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    @Override
    protected void onStart(final View view, final boolean proxy) {
        tapDetector.reset(view, proxy);
    }
}
