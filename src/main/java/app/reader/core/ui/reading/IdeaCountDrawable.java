/*
 * Draws a small rounded badge showing a formatted idea count. setIdeaCount formats the number into
 * a localized string, and draw fills the current bounds with a rounded rectangle and centers the
 * text inside them. The intrinsic size is derived from the text, so a host can size the badge to
 * fit it. The text bounds are only stored and returned and are not used when drawing.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.Gravity;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;
import app.reader.core.util.Strings;

public class IdeaCountDrawable extends Drawable {

    private final Context context;
    private final int horizontalPadding;
    private final int badgeHeight;
    private final Rect textBounds = new Rect();
    private final Paint backgroundPaint;
    private String ideaCountText = "";
    private final TextPaint textPaint;

    public IdeaCountDrawable(Context context) {
        this.context = context;
        // Padding and height are converted from dp once at construction, so they follow the
        // density of the given context.
        horizontalPadding = DisplayUtils.dp(context, 7.0f);
        badgeHeight = DisplayUtils.dp(context, 16.0f);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor(Strings.decode("")));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint();
        textPaint.setColor(Color.parseColor(Strings.decode("")));
        textPaint.setTextSize(DisplayUtils.dp(context, 10.0f));
        textPaint.setSubpixelText(true);
    }

    public Rect getTextBounds() {
        return textBounds;
    }      

    public void setIdeaCount(int amount) {
        // Only replaces the text. Nothing here changes the bounds or invalidates the badge, so the
        // host must re-read the intrinsic width and redraw it.
        ideaCountText = String.format(context.getResources().getString(AppResources.string.reading__reading_view__page_idea_count), amount);
    }public void setTextBounds(int x0, int y0, int x1, int y1) {
        textBounds.set(x0, y0, x1, y1);
    }      

    @Override
    public void draw(Canvas canvas) {
        // Corner radii are 2dp on both axes. The rectangle fills whatever bounds the host set, not
        // the intrinsic size.
        canvas.drawRoundRect(new RectF(getBounds()),
                DisplayUtils.dp(context, 2.0f),
                DisplayUtils.dp(context, 2.0f),
                backgroundPaint);
        DisplayUtils.drawText(canvas, ideaCountText, getBounds(),
                Gravity.CENTER, textPaint);
    }

    @Override
    public int getIntrinsicHeight() {
        return badgeHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        // Text advance plus the padding on both sides: 30px of text at density 2 gives 30 + 14 * 2
        // = 58px. The cast truncates any fractional width.
        return (int) (textPaint.measureText(ideaCountText) + horizontalPadding * 2);
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
