/*
 * Turns pages when a drag point falls outside the content area, which is the view minus the host's
 * content padding. Each drag event rebuilds the shared contentBounds from the current padding and
 * view size. Points inside the area end detection without turning. Otherwise the host's mode picks
 * the direction: vertical scrolling uses only the top and bottom edges, while the other two modes
 * test left and right before top and bottom, with horizontal mode swapping which side goes back. A
 * page turn marks the gesture intercepted.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DragDetector2;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.reader.core.ui.reading.AnimationType;
import app.reader.core.ui.reading.PdfPageView;

/**
 * This class turns pages when a touch lands outside the content bounds.
 */
public class EdgeScrollHandler extends GestureHandler {

	private final PdfPageView host;
	/**
	 * Rebuilt on every drag event, so changes in padding or view size are picked up.
	 */
	private final RectF contentBounds = new RectF();
	private final DragDetector2 dragDetector = new DragDetector2();

	/**
	 * Creates an instance of the EdgeScrollHandler class
	 *
	 * @param host the {@code PdfPageView} instance that handles the interaction.
	 */
	public EdgeScrollHandler(PdfPageView host) {
		super();
		this.host = host;
	}

	/**
	 * Handles drag events to find out when to scroll with the edges of the document.
	 */
	@Override
	protected void handleTouch(final View view, MotionEvent event, boolean downNew,
							   final GestureListener listener) {
		dragDetector.detect(view, event, downNew, new DragDetector2.DragListener() {
			@Override
			public void onTouchDown(View view, PointF pt) {
			}

			@Override
			public void onDrag(GestureHandler handler, View view, PointF pt, int dragType) {
				Rect rc = host.getContentPadding();
				// With a 1080x1920 view and padding (40,60,40,60) this gives (40,60,1040,1860), so
				// a point at x=20 lies left of it.
				EdgeScrollHandler.this.contentBounds.set(rc.left, rc.top,
						view.getWidth() - rc.right,
						view.getHeight() - rc.bottom);
				// A point inside the content area is not an edge touch, so detection stops without
				// any page turn.
				if (EdgeScrollHandler.this.contentBounds.contains(pt.x, pt.y)) {
					setDetecting(false);
					return;
				}

				// In vertical scroll mode a point only in a side margin, e.g. x=20 but y=500,
				// turns nothing.
				if (host.getTouchHandler() == AnimationType.VSCROLL) {
					if (pt.y < EdgeScrollHandler.this.contentBounds.top) {
						host.scrollToPrevPage(pt, null, null);
						setIntercepting(true);
					} else if (pt.y > EdgeScrollHandler.this.contentBounds.bottom) {
						host.scrollToNextPage(pt, null, null);
						setIntercepting(true);
					}
				} else if (!host.isHorizontal()) {
					if (pt.x < EdgeScrollHandler.this.contentBounds.left) {
						// With forward-only paging the left edge also moves forward.
						if (!host.isForwardOnlyPaging()) {
							host.scrollToPrevPage(pt, null, null);
							setIntercepting(true);
						} else if (host.isForwardOnlyPaging()) {
							host.scrollToNextPage(pt, null, null);
							setIntercepting(true);
						}
					} else if (pt.x > EdgeScrollHandler.this.contentBounds.right) {
						host.scrollToNextPage(pt, null, null);
						setIntercepting(true);
					} else if (pt.y < EdgeScrollHandler.this.contentBounds.top) {
						host.scrollToPrevPage(pt, null, null);
						setIntercepting(true);
					} else if (pt.y > EdgeScrollHandler.this.contentBounds.bottom) {
						host.scrollToNextPage(pt, null, null);
						setIntercepting(true);
					}
				} else {
					// Here the sides are mirrored: the left edge goes forward and the right edge
					// goes back unless paging is forward-only.
					if (pt.x < EdgeScrollHandler.this.contentBounds.left) {
						host.scrollToNextPage(pt, null, null);
						setIntercepting(true);
					} else if (pt.x > EdgeScrollHandler.this.contentBounds.right) {
						if (!host.isForwardOnlyPaging()) {
							host.scrollToPrevPage(pt, null, null);
							setIntercepting(true);
						} else if (host.isForwardOnlyPaging()) {
							host.scrollToNextPage(pt, null, null);
							setIntercepting(true);
						}
					} else if (pt.y < EdgeScrollHandler.this.contentBounds.top) {
						host.scrollToPrevPage(pt, null, null);
						setIntercepting(true);
					} else if (pt.y > EdgeScrollHandler.this.contentBounds.bottom) {
						host.scrollToNextPage(pt, null, null);
						setIntercepting(true);
					}
				}

				// Reached after every point outside the area, whether or not a page turned.
				setDetecting(false);
			}

			@Override
			public void onTouchUp(View view, PointF pt) {
			}

			@Override
			public void onTouchCancel(View view, PointF pt) {
			}
		});
	}

	/**
	 * Restarts the drag detector.
	 */
	@Override
	protected void onStart(View view, boolean visibilityNew) {
		// The detector is reset when the visibility flag is set or it has stopped detecting;
		// otherwise it is reset with false.
		dragDetector.reset(view, visibilityNew || !dragDetector.isDetecting());
	}
}
