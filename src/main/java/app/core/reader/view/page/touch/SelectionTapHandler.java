package app.core.reader.view.page.touch;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.TapDetector;
import app.core.ui.scroll.TapListener;
import app.reader.core.ui.reading.PageView;
import app.reader.core.ui.reading.PdfPageView;

/**
 * Reports the word found at a tapped point to a {@link SelectionListener}.
 */
public class SelectionTapHandler extends GestureHandler {

	private final PdfPageView host;
	private final TapDetector tapDetector = new TapDetector();

	/**
	 * Creates an instance of the SelectionTapHandler class
	 *
	 * @param host the {@code PdfPageView} instance that handles the interaction.
	 */
	public SelectionTapHandler(PdfPageView host) {
		super();
		this.host = host;
	}

	/**
	 * Passes the touch event to the tap detector.
	 */
	@Override
	protected void handleTouch(final View view, MotionEvent event, boolean downNew, final GestureListener listener) {
		if (!(listener instanceof SelectionListener)) {
			setDetecting(false);
			return;
		}
		final SelectionListener selectionListener = (SelectionListener) listener;

		tapDetector.detect(view, event, downNew, new TapListener() {
			@Override
			public void onTouchDown(View view, PointF pt) {
			}

			@Override
			public void onTap(GestureHandler handler, View view, PointF pt) {
				// The word search allows 20 dp of slack around the point, scaled to pixels for the
				// device.
				Pair<PageView, Integer> result = host.findWordAt(new Point((int) pt.x, (int) pt.y),
						DisplayUtils.dipToPx(view.getContext(), 20.0F));
				// A null result means no word was near enough; detection is then not held and the
				// tap falls through.
				if (result != null) {
					selectionListener.onSelect(result);
					setIntercepting(true);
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
		tapDetector.reset(view, visibilityNew);
	}
}
