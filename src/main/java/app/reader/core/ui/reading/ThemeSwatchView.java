/*
 * Draws a theme's drawable inside the padding and, while the view is selected, a stroked ring on
 * the drawable's edges.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;

/** A theme's swatch: its background in a square, ringed while it is the theme chosen. */
public class ThemeSwatchView extends View {
    private final Drawable swatch;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThemeSwatchView(Context context, Drawable swatch) {
        super(context);
        this.swatch = swatch;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(DisplayUtils.dp(context, 2));
        ring.setColor(0xFFFF8400);
        // Keeps the swatch at least 36 dp tall when its parent gives it no height.
        setMinimumHeight(DisplayUtils.dp(context, 36));
    }

    public Drawable getSwatch() {
        return swatch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are set on each draw, so a change in size or padding takes effect without
        // other code.
        swatch.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        swatch.draw(canvas);
        if (isSelected()) {
            // The stroke is centred on the bounds' edge, so half of its width lies in the padding.
            canvas.drawRect(swatch.getBounds(), ring);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Redraws so that the ring appears or goes with the new state.
        invalidate();
    }
}
