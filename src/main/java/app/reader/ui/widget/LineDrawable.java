/*
 * Draws one vertical line along the left edge of its bounds in a single colour. The stroke is
 * centred half a stroke width in from the left, so the whole line stays inside the bounds.
 */
package app.reader.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LineDrawable extends Drawable {

    private final Paint paint = new Paint();
    private float strokeWidth = 1.0f;
    private int color = 0x00000000;

    public LineDrawable(int color) {
        this.color = color;
    }

    /**
     * Takes effect at the next draw; nothing is invalidated here.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        // The paint is reconfigured on every draw, so stroke and colour changes need no other
        // update.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(strokeWidth);
        this.paint.setColor(color);

        Rect bounds = this.getBounds();
        canvas.drawLine(bounds.left + strokeWidth / 2.0f, bounds.top,
                bounds.left + strokeWidth / 2.0f, bounds.bottom, this.paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        this.invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        this.invalidateSelf();
    }

    /**
     * -1 reports no intrinsic height, so the line takes whatever height its bounds give it.
     */
    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    /**
     * Truncates the float stroke width to whole pixels.
     */
    @Override
    public int getIntrinsicWidth() {
        return (int) strokeWidth;
    }
}
