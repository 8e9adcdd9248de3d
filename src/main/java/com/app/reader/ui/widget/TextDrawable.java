/*
 * Draws a single string with a paint of its own, which callers may also change through getPaint.
 * Setting the text or its size invalidates the drawable so its holder draws it again. The drawing
 * centres the font's box (ascent to descent) vertically in the bounds, and the intrinsic width is
 * the measured width of the text; alpha and the colour filter go straight to the paint.
 */
package com.app.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/** A line of text as a drawable: drawn at the left of its bounds, on their baseline. */
public class TextDrawable extends Drawable {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null: setText turns null into "".
     */
    private String text = "";

    public TextDrawable(Context context) {
        this.context = context;
    }

    public Paint getPaint() {
        return paint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    /** The text's size in scaled pixels. */
    public void setTextSize(int sp) {
        // Scaled pixels follow the display's scaled density: 14 sp at a scaled density of 1.5
        // gives a paint size of 21 px.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The ascent is negative. With bounds top 0 and height 40, ascent -16 and descent 4: the
        // font box is 20 tall, (40 - 20) / 2 = 10, and 10 + 16 puts the baseline at 26.
        float baseline = bounds.top + (bounds.height() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
        canvas.drawText(text, bounds.left, baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounded up so that a fractional last pixel of the text still fits.
        return (int) Math.ceil(paint.measureText(text));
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
        // Antialiased text covers only part of the bounds, so the rest shows through.
        return PixelFormat.TRANSLUCENT;
    }
}
