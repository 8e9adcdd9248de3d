/*
 * Turns a single tap on the host's current page tile into an item selection reported to an
 * AnnotationSelectListener. handleTouch stops detecting when the listener is of another type,
 * ignores events while the host's page bounds are disabled, and otherwise feeds them to a
 * TapDetector. On a tap, onTap tries three hit tests in a fixed order: an offset whose content
 * rect must contain the point, then a character index, then a word. The first hit reports its item
 * and screen rect, then marks the gesture intercepted and consumed. onStart resets the detector
 * with the visibility flag.
 */
package app.core.reader.view.page.touch;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.pdf.layout.page.ExtendedPageItem;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageItem;
import app.pdf.layout.page.RenderedItem;
import app.pdf.layout.page.PageNode;
import app.reader.core.ui.reading.PdfPageView;

/**
 * This class implements a simple annotation tap detector.
 */
public class AnnotationTapHandler2 extends GestureHandler {

	private final PdfPageView host;
	private final TapDetector touchDetector = new TapDetector();

	/**
	 * Creates an instance of the AnnotationTapHandler2 class
	 *
	 * @param host the {@code PdfPageView} instance that handles the interaction.
	 */
	public AnnotationTapHandler2(PdfPageView host) {
		super();
		this.host = host;
	}

	/**
	 * Passes the touch event to the tap detector.
	 */
	@Override
	protected void handleTouch(final View view, MotionEvent event, boolean downNew,
							   final GestureListener listener) {
		// A listener of any other type could never receive a selection, so detection ends for this
		// gesture instead of waiting for a tap.
		if (!(listener instanceof AnnotationSelectListener)) {
			setDetecting(false);
			return;
		}
		final AnnotationSelectListener annotationListener = (AnnotationSelectListener) listener;

		// Unlike the listener check, this leaves the detecting state untouched and just skips the
		// event.
		if (!host.getPageBounds().isEnabled()) {
			return;
		}
		touchDetector.detect(view, event, downNew, new TapListener() {
			@Override
			public void onTouchDown(View view, PointF pt) {
			}

			@Override
			public void onTap(GestureHandler handler, View view, PointF pt) {
				PageHandle drawable = host.getCurrentTile();

				// The float point truncates toward zero, so (12.8, 40.3) is tested as (12, 40); a
				// negative index means no hit.
				int index = drawable.getOffsetAt(new Point((int) pt.x, (int) pt.y));

				if (index >= 0) {
					PageNode font = drawable.getTile(index);
					Rect rc = drawable.getCaretBounds(index);
					Rect rect = new Rect(font.getContentBounds());
					// The content bounds are relative to the node, and the caret's top-left moves
					// them onto the screen: content (2,3,10,8) with a caret at (100,50) becomes
					// (102,53,110,58).
					rect.offset(rc.left, rc.top);

					// A tap on a valid offset but outside this rect falls through to the character
					// test.
					if (rect.contains((int) pt.x, (int) pt.y)) {
						PageItem item = font.getChild(font.getId());
						annotationListener.onItemSelected(item, rect);
						setIntercepting(true);
						setConsumed(true);
						return;
					}
				}

				// Reached only when the offset test missed or its rect did not contain the point.
				index = drawable.charIndexAt(new Point((int) pt.x, (int) pt.y));
				if (index >= 0) {

					ExtendedPageItem link = drawable.getLinkAt(index);

					// If the link was hit then we select the link and do not
					// continue searching for an annotation to select.
					Rect rect = drawable.getRowBounds(index);
					// Popups are dismissed before the listener hears of the selection.
					host.dismissPopups();

					annotationListener.onItemSelected(link, rect);
					setIntercepting(true);
					setConsumed(true);
					return;
				}

				// Word hit testing is the last fallback; if it also misses, nothing is reported or
				// intercepted.
				index = drawable.wordAt(new Point((int) pt.x, (int) pt.y));
				if (index >= 0) {

					RenderedItem font = drawable.getCharAt(index);

					Rect rect = drawable.getCellBounds(index);
					host.dismissPopups();

					annotationListener.onItemSelected(font, rect);
					setIntercepting(true);
					setConsumed(true);
					return;
				}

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
	 * Restarts the tap detector.
	 */
	@Override
	protected void onStart(View view, boolean visibilityNew) {
		// The detector is reset with the visibility flag as given.
		touchDetector.reset(view, visibilityNew);
	}
}
