package app.core.reader.view.page.touch;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.TapDetector;
import app.reader.core.domain.store.ChapterInfo;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.Range;
import app.document.view.spread.FlowPosition;
import app.reader.core.ui.reading.PageView;
import app.reader.core.ui.reading.PdfPageView;
import app.reader.res.AppResources.DrawableIds;
import app.core.ui.scroll.TapListener;

/**
 * Represents a class that can intercept touch events.
 */
public class IdeaIconTapHandler extends GestureHandler {
	private final PdfPageView host;
	private final TapDetector tapDetector = new TapDetector();

	/**
	 * Creates an instance of the IdeaIconTapHandler class
	 *
	 * @param host the {@code PdfPageView} instance that handles the interaction.
	 */
	public IdeaIconTapHandler(PdfPageView host) {
		super();
		this.host = host;
	}

	/**
	 * Hit tests the tap location against the idea icons placed after the ranges of the
	 * tapped page, and if one was hit, passes its range to the host.
	 *
	 * @param view     the tapped view
	 * @param listener the gesture listener
	 * @param event    the touch event
	 */
	private boolean hitTestIdea(View view, GestureListener listener, MotionEvent event) {
		if (!host.isFullScreen()) {
			return false;
		}
		// The page under the point is looked up from raw event coordinates, not the detector's
		// point.
		PageView pageView = host.getPointInPage((int) event.getX(), (int) event.getY());
		if (pageView == null || !pageView.isReady()) {
			return false;
		}

		PageHandle pageDrawable = pageView.getPageDrawable();
		// Only drawables that report isRendered as true go on to hit testing.
		if (pageDrawable == null || !pageDrawable.isRendered()) {
			return false;
		}

		for (Range range : pageView.getRanges()) {
			FlowPosition pos = (FlowPosition) range.getStart();

			// Ranges whose chapter info cannot be resolved are skipped.
			ChapterInfo chapterInfo = host.getPageForOffset(pos.getChapterIndex());
			if (chapterInfo == null) {
				continue;
			}
			int paraLen = chapterInfo.getParaLength(pos.getParaIndex());
			// Empty paragraphs have no icon to hit.
			if (paraLen == 0) {
				continue;
			}

			Rect[] rects = pageDrawable.getRects(range);
			if (rects.length > 0) {
				// The icon sits after the last rect of the range; an empty last rect means no icon
				// is placed.
				Rect last = rects[rects.length - 1];
				if (last.isEmpty()) {
					continue;
				}
				Resources resources = view.getContext().getResources();
				Drawable drawable = resources.getDrawable(DrawableIds.reading__reading_doc_view__idea_background_light);

				// The icon box starts 5 dp right of the range and is centred on its last line. For
				// example, right 100, centerY 50, icon 24x24 and 5 dp as 10 px give (110, 38, 134,
				// 62).
				Rect rcBounds = new Rect(last.right + DisplayUtils.dipToPx(view.getContext(), 5.0F), last.centerY() - drawable.getIntrinsicHeight() / 2, last.right + drawable.getIntrinsicWidth() + DisplayUtils.dipToPx(view.getContext(), 5.0F), last.centerY() + drawable.getIntrinsicHeight() / 2);

				// The box is in page coordinates and is mapped to view coordinates before the
				// touch test.
				Rect rcTouch = host.mapRectForPage(pageView, rcBounds);
				Point event1 = new Point((int) event.getX(), (int) event.getY());

				// The touch is widened by 5 dp on each side so a near miss still counts as a hit.
				int ec = DisplayUtils.dipToPx(view.getContext(), 5.0F);
				if (rcTouch.intersects(event1.x - ec, event1.y - ec, event1.x + ec, event1.y + ec)) {
					setDetecting(false);
					// The bottom of the page coordinate box is passed, not the mapped one.
					host.setPageRange(rcBounds.bottom, (FlowPosition) range.getStart(), (FlowPosition) range.getEnd(), 1);
					return true;
				}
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
				boolean needHandle = hitTestIdea(view, listener, event);
				// The detector is held only when an icon was hit.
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
