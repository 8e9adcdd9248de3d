/*
 * Draws a single string inside its bounds through DisplayUtils.drawText, using the stored gravity
 * and paint; the setters invalidate so the host redraws.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;

import app.core.ui.scroll.DisplayUtils;

/** A line of text drawn in its bounds at its gravity. */
public class TextBadge extends Drawable {
    private final TextPaint paint = new TextPaint();
    /**
     * Never null, because setText turns null into an empty string.
     */
    private String text = "";
    private int gravity = Gravity.CENTER;

    public TextBadge(Context context) {
    }

    /**
     * Callers style the text, such as size and colour, through this shared paint, which draw uses
     * directly.
     */
    public TextPaint getPaint() {
        return paint;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public String getText() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        DisplayUtils.drawText(canvas, text, getBounds(), gravity, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go onto the same paint, so they apply to the drawn text.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the text's pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
