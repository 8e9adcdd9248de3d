/*
 * Shows a numbered marker that can be swapped for a note bubble. The indicator and the bubble are
 * stacked, top-centered children, and setShowTextView makes one of them visible, starting with the
 * indicator. The bubble wraps a SimpleNoteView and paints a dot and a triangular arrow. The
 * construction-time transition decides whether the dot and arrow sit above or below the text, and
 * measuring and drawing shift the canvas to match.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.core.ui.scroll.DisplayUtils;
import app.pdf.layout.page.ZoomTransition;
import app.reader.ui.widget.IndicatorTextView;
import app.reader.ui.widget.RoundRectCornerDrawable;
import app.reader.res.R;

public class CalloutView extends FrameLayout {
	private final IndicatorTextView indicator;
	private final FrameLayout bubble;

	public CalloutView(Context context, final ZoomTransition transition, int index) {
		super(context);

		// Children are drawn outside this view's bounds: the indicator is lifted by half its
		// height, and a below-style bubble is drawn entirely above the top edge, so clipping must
		// stay off.
		setClipChildren(false);

		indicator = createIndicatorView(context);
		indicator.setText(Integer.toString(index));

		bubble = new FrameLayout(context) {
			private final boolean above;
			private final int margin;
			private final int arrowSize;
			private final Paint paint;
			private final SimpleNoteView textView;

			{
				setWillNotDraw(false);
				setClipChildren(false);

				paint = createPaint();

				above = isAbove(transition);
				margin = DisplayUtils.dpToPx(context, 6);
				arrowSize = DisplayUtils.dpToPx(context, 20);

				textView = new SimpleNoteView(context, transition.getPrimaryRenderer());
				textView.setMaxWidth((int) transition.getAngle());
				int padding = DisplayUtils.dpToPx(context, 10);
				textView.setTextSize(DisplayUtils.dpToPx(context, 18));
				textView.setPadding(padding, padding, padding, padding);
				textView.setBackgroundDrawable(new RoundRectCornerDrawable(padding / 2, padding / 2, Color.WHITE));
				addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}

			private Paint createPaint() {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.5f));
				return paint;
			}

			private boolean isAbove(ZoomTransition transition) {
				PointF origin = transition.getOrigin();
				PointF offset = transition.getOffset();
				// Float.compare returns 0 for equal values, so an origin level with the offset
				// also counts as above.
				return Float.compare(origin.y, offset.y) <= 0;
			}

			@Override
			public void draw(Canvas canvas) {
				canvas.save();
				// In the below case the whole bubble moves up by its own height, so its bottom dot
				// ends up centered on the view's top edge at y = -margin/2.
				canvas.translate(0, above ? 0 : -getHeight());

				// 圆点加三角箭头，朝向由 above 决定
				Path bubblePath = new Path();
				if (above) {
					// A dot of radius margin/2 sits at the top, then a triangle whose tip is at
					// margin*2 and whose base is arrowSize lower, pointing up toward the dot.
					canvas.drawCircle(getWidth() / 2, margin / 2, margin / 2, paint);

					bubblePath.moveTo(getWidth() / 2, margin * 2);
					bubblePath.lineTo(getWidth() / 2 + arrowSize / 2, margin * 2 + arrowSize);
					bubblePath.lineTo(getWidth() / 2 - arrowSize / 2, margin * 2 + arrowSize);
				} else {
					canvas.drawCircle(getWidth() / 2, getHeight() - margin / 2, margin / 2, paint);

					// The mirror case puts the base arrowSize above the tip, and the tip margin*2
					// up from the bottom, so the arrow points down at the bottom dot.
					bubblePath.moveTo(getWidth() / 2 - arrowSize / 2, getHeight() - margin * 2 - arrowSize);
					bubblePath.lineTo(getWidth() / 2 + arrowSize / 2, getHeight() - margin * 2 - arrowSize);
					bubblePath.lineTo(getWidth() / 2, getHeight() - margin * 2);
				}
				bubblePath.close();
				canvas.drawPath(bubblePath, paint);

				// The arrow is painted before super.draw, so the note's rounded background covers
				// the part of the arrow it overlaps.
				super.draw(canvas);
				canvas.restore();
			}

			@Override
			protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
				canvas.save();
				// In the above case the note starts half an arrow below the arrow's tip and
				// overlaps the arrow's lower half. In the below case the note stays at the top,
				// with the arrow and dot beneath it.
				canvas.translate(0, above ? margin * 2 + arrowSize / 2 : 0);
				boolean result = super.drawChild(canvas, child, drawingTime);
				canvas.restore();
				return result;
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				// 为箭头和圆点预留高度
				setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + arrowSize / 2 + margin * 2);
			}
		};
		addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		setShowTextView(false);
	}

	private IndicatorTextView createIndicatorView(Context context) {
		IndicatorTextView indicator = new IndicatorTextView(context, null);
		indicator.setTextColor(Color.WHITE);
		indicator.setGravity(Gravity.CENTER);
		indicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(context, 8));
		indicator.setBackgroundResource(R.drawable.reading__callout_indicator_view__item_bg_1);
		return indicator;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == indicator) {
			// 指示器上移半个自身高度
			canvas.save();
			canvas.translate(0, -child.getHeight() / 2);
			boolean result = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
			return result;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	public void setShowTextView(boolean showTextView) {
		// INVISIBLE rather than GONE keeps both children measured, so switching does not change
		// this view's size.
		indicator.setVisibility(showTextView ? INVISIBLE : VISIBLE);
		bubble.setVisibility(showTextView ? VISIBLE : INVISIBLE);
	}
}
