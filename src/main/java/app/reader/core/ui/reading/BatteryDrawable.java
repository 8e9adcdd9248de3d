/*
 * Draws a battery gauge as a drawable: a stroked body rectangle, a filled cap on its right and an
 * inner filled bar whose width follows the charge level. The level and colour setters invalidate
 * the drawable so the host view redraws. The intrinsic width is twice the height, and draw lays
 * the shape out from the left edge of the bounds, centred vertically.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.core.ui.scroll.DisplayUtils;

/**
 * The battery on a reader's page: an outlined body with a cap, filled as far as its charge
 * (0 to 100), in the page's text colour.
 */
class BatteryDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int stroke;
    private int level = 100;
    private int height;

    BatteryDrawable(Context context) {
        stroke = Math.max(1, DisplayUtils.dpToPx(context, 1));
        height = DisplayUtils.dpToPx(context, 10);
        paint.setColor(0xff333333);
    }

    public void setBatteryLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        invalidateSelf();
    }

    public int getBatteryLevel() {
        return level;
    }

    public void setBatteryHeight(int height) {
        // The floor of four strokes keeps the inner bar, which is inset two strokes from the top
        // and the bottom, from getting a negative height.
        this.height = Math.max(stroke * 4, height);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return height * 2;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int top = b.top + Math.max(0, (b.height() - height) / 2);
        int cap = Math.max(stroke, height / 5);
        int right = b.left + getIntrinsicWidth() - cap;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRect(b.left, top, right, top + height, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(right, top + height / 3, right + cap, top + height - height / 3, paint);
        // With height 20 and stroke 2, the cap is 4, right is left+36 and inner is 28, so at level
        // 50 the bar spans left+4 to left+18. Multiplying before dividing keeps low levels from
        // truncating to zero.
        int inner = right - b.left - stroke * 4;
        canvas.drawRect(b.left + stroke * 2, top + stroke * 2,
                b.left + stroke * 2 + inner * level / 100, top + height - stroke * 2, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
