package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.pdf.layout.page.PageSpan;
import app.document.view.spread.AbstractPageSpan;
import app.document.view.spread.FlowPosition;
import app.reader.core.ui.reading.IdeaCountDrawable;
import app.reader.core.ui.reading.PdfPageView;

/**
 * This class implements a tap detector instance, which will dispatch the tap
 * events to the corresponding listener.
 */
public class LinkTapHandler extends GestureHandler {

	private final PdfPageView host;
	private final TapDetector tapDetector = new TapDetector();

	/**
	 * Creates an instance of the LinkTapHandler class
	 *
	 * @param host the {@code PdfPageView} instance that handles the interaction.
	 */
	public LinkTapHandler(PdfPageView host) {
		super();
		this.host = host;
	}

	/**
	 * Hit tests the tap location against the idea count drawable of the current page,
	 * and if it was hit, passes the page's range to the host.
	 *
	 * @param view     the tapped view
	 * @param listener the gesture listener
	 * @param event    the touch event
	 */
	private boolean hitTestLink(View view, GestureListener listener, MotionEvent event) {
		// Idea count hits are tested only in fullscreen mode.
		if (!host.isFullScreen()) {
			return false;
		}
		PageSpan pageSpan = host.getCurrentPage();
		if (pageSpan == null || pageSpan.isEmpty()) {
			return false;
		}
		// Only AbstractPageSpan pages are tested, because their start and end are cast to
		// FlowPosition below.
		if (!(pageSpan instanceof AbstractPageSpan)) {
			return false;
		}

		// With no idea count there is no drawable to hit, so the tap falls through.
		if (host.getIdeaCount(pageSpan) > 0) {
			IdeaCountDrawable drawable = host.getIdeaCountDrawable();
			if (drawable == null) {
				return false;
			}
			// The hit test uses the raw event coordinates and the drawable's text bounds, not its
			// full bounds.
			if (drawable.getTextBounds().contains((int) event.getX(), (int) event.getY())) {
				setDetecting(false);
				// The trailing 2 is passed as is; the idea icon handler passes 1 at the same call.
				host.setPageRange(drawable.getBounds().top, (FlowPosition) pageSpan.getStart(),
						(FlowPosition) pageSpan.getEnd(), 2);
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes the touch event to the tap detector.
	 */
	@Override
	protected void handleTouch(final View view, MotionEvent event, boolean downNew,
							   final GestureListener listener) {
		// Every GestureListener passes this check; only a null listener is refused.
		if (!(listener instanceof GestureListener)) {
			setDetecting(false);
			return;
		}

		if (!host.getPageBounds().isEnabled()) {
			return;
		}
		tapDetector.detect(view, event, downNew, new TapListener() {
			@Override
			public void onTouchDown(View view, PointF pt) {
			}

			@Override
			public void onTap(GestureHandler handler, View view, PointF pt) {
				boolean needHandle = hitTestLink(view, listener, event);
				// A hit holds detection so the tap is not passed on; a miss lets it go through.
				setIntercepting(needHandle);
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
		tapDetector.reset(view, visibilityNew);
	}
}
