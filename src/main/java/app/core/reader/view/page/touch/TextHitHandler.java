/*
 * On a tap, finds which annotation on the touched page lies under the finger and reports it to a
 * TextHitListener. handleTouch filters by listener type and page-bounds state, then feeds the tap
 * detector; a tap runs hitTest with the current event's coordinates. hitTest walks the page's
 * annotations in order and stops at the first hit. An annotation with text is first tested against
 * its comment rectangles with a 5 dp box; any annotation is then tested against its selection
 * rectangles with a 10 dp box. The consumed state records whether a hit was reported.
 */
package app.core.reader.view.page.touch;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.book.model.CommentNote;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.PdfContainer;
import app.reader.core.ui.reading.PageView;
import app.reader.core.ui.reading.PdfPageView;

public class TextHitHandler extends GestureHandler {
    private final PdfPageView pdfView;
    private final TapDetector tapDetector = new TapDetector();

    public TextHitHandler(final PdfPageView pdfView) {
        this.pdfView = pdfView;
    }

    /**
     * Returns false when no page is under the point, the page has no annotations, or the listener
     * is of another type.
     */
    private boolean hitTest(final View view, final GestureListener gestureListener, final MotionEvent event) {
        PageView pageView = pdfView.getPointInPage((int) event.getX(), (int) event.getY());
        if (pageView == null) {
            return false;
        }

        List<CommentNote> annotations = pageView.getAnnotations();
        if (annotations.isEmpty()) {
            return false;
        }

        if (gestureListener instanceof TextHitListener) {
            final TextHitListener hitListener = (TextHitListener) gestureListener;
            final Point point = new Point((int) event.getX(), (int) event.getY());
            for (CommentNote annotation : annotations) {
                Rect[] rects = pdfView.getCommentRects(annotation);
                // Comment rectangles are checked only for annotations with non-empty text.
                if (!TextUtils.isEmpty(annotation.getText())) {
                    Rect rect = getHitRect(view, rects, point);
                    if (rect != null) {
                        // The hit rectangle is grown 3 dp downward and mapped through pdfView
                        // before it is reported.
                        rect.bottom += DisplayUtils.dpToPx(view.getContext(), 3f);
                        hitListener.onHit(TextHitHandler.this, pageView, annotation, pdfView.mapRect(rect));
                        return true;
                    }
                }

                // Selection rectangles span the document range between the annotation's start and
                // end points; a hit here reports the raw touch point, not a rectangle.
                Rect[] selectionRects = pdfView.toRects(((PageRange) pdfView.getDocument()).rangeOf((PdfContainer) annotation.getStartPoint(),
                        (PdfContainer) annotation.getEndPoint()));
                if (hasHitRect(view, selectionRects, point)) {
                    hitListener.onHit(TextHitHandler.this, pageView, annotation, point);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasHitRect(View view, Rect[] rects, Point point) {
        // The size is a half-width: a touch at (100, 100) with size 10 px tests the box (90, 90,
        // 110, 110).
        int size = DisplayUtils.dpToPx(view.getContext(), 10f);
        for (Rect rect : rects) {
            if (rect.intersects(point.x - size, point.y - size, point.x + size, point.y + size)) {
                return true;
            }
        }
        return false;
    }

    private Rect getHitRect(View view, Rect[] rects, Point point) {
        // Same box test with a 5 dp half-size, returning the first intersecting rectangle, or null
        // if none.
        int size = DisplayUtils.dpToPx(view.getContext(), 5f);
        for (Rect rect : rects) {
            if (rect.intersects(point.x - size, point.y - size, point.x + size, point.y + size)) {
                return rect;
            }
        }
        return null;
    }

    @Override
    protected void handleTouch(final View view, final MotionEvent event, boolean first, final GestureListener gestureListener) {
        if (!(gestureListener instanceof TextHitListener)) {
            setDetecting(false);
            return;
        }

        // With page bounds disabled the event is skipped but detection stays on.
        if (!pdfView.getPageBounds().isEnabled()) {
            return;
        }

        tapDetector.detect(view, event, first, new TapListener() {
            @Override
            public void onTap(GestureHandler handle, View view, PointF ppoint) {
                // A tap that hits nothing sets consumed to false.
                setConsumed(hitTest(view, gestureListener, event));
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
