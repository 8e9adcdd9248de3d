package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DragDetector2;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.reader.core.ui.reading.PdfPageView;

/**
 * Notifies a {@link MarginTapListener} when a touch lands inside the content bounds,
 * that is the view minus the host's content padding.
 */
public class MarginTapHandler extends GestureHandler {

	private final PdfPageView host;
	private final RectF contentBounds = new RectF();
	private final DragDetector2 dragDetector = new DragDetector2();

	/**
	 * Creates an instance of the MarginTapHandler class
	 *
	 * @param host the {@code PdfPageView} instance that handles the interaction.
	 */
	public MarginTapHandler(PdfPageView host) {
		super();
		this.host = host;
	}

	/**
	 * Passes the touch event to the drag detector.
	 */
	@Override
	protected void handleTouch(final View view, MotionEvent event, boolean downNew,
							   final GestureListener listener) {
		// Any other listener type stops this handler from detecting; the cast below relies on this
		// check.
		if (!(listener instanceof MarginTapListener)) {
			setDetecting(false);
			return;
		}
		final MarginTapListener marginListener = (MarginTapListener) listener;
		dragDetector.detect(view, event, downNew, new DragDetector2.DragListener() {
			@Override
			public void onDrag(GestureHandler handler, View view, PointF pt, int dragType) {
				// The bounds are rebuilt on every drag from the current padding and view size, so
				// padding or size changes take effect at once.
				Rect rc = host.getContentPadding();
				MarginTapHandler.this.contentBounds.set(rc.left, rc.top,
						view.getWidth() - rc.right,
						view.getHeight() - rc.bottom);
				// A drag point inside the content area counts as a margin tap; the listener fires
				// once and detection ends.
				if (MarginTapHandler.this.contentBounds.contains(pt.x, pt.y)) {
					marginListener.onMarginTap();
					setDetecting(false);
				}
			}

			@Override
			public void onTouchDown(View view, PointF pt) {
			}

			@Override
			public void onTouchUp(View view, PointF pt) {
			}

			@Override
			public void onTouchCancel(View view, PointF pt) {
			}
		});
		// Detection goes on only while both this handler and the drag detector are still active.
		setDetecting(isDetecting() && dragDetector.isDetecting());
		// While the host's interaction is locked, the next detection pass is skipped.
		setConsumed(host.isInteractionLocked());
	}

	/**
	 * Restarts the drag detector.
	 */
	@Override
	protected void onStart(View view, boolean visibilityNew) {
		// A restart also happens when the view is hidden if the drag detector has already stopped.
		dragDetector.reset(view, visibilityNew || !dragDetector.isDetecting());
	}
}
