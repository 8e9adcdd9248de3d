/*
 * Shows a note that a TileRenderer draws. setTextSize sets the renderer's zoom, onMeasure sizes
 * the view from the renderer plus padding, and onDraw has the renderer paint into a reused
 * offscreen bitmap, which is then drawn through a tinting paint.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.pdf.layout.page.TileRenderer;

/**
 * A note as the book's engine lays it out (its TileRenderer): drawn no wider than its maximum
 * width, as tall as the content, in the text colour given. The text size scales the renderer from
 * its 16 dp base.
 */
public class SimpleNoteView extends View {
    private final TileRenderer renderer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int maxWidth = Integer.MAX_VALUE;
    /**
     * Offscreen buffer kept between draws and made again only when the inner size changes.
     */
    private Bitmap bitmap = null;

    public SimpleNoteView(Context context, TileRenderer renderer) {
        super(context);
        this.renderer = renderer;
        setTextColor(Color.BLACK);
    }

    public void setTextSize(int size) {
        // The zoom is the size over 16 dp in pixels. At 3x density, 16 dp is 48 px, so a size of
        // 72 gives 1.5, and the measured height grows by that factor.
        renderer.setZoomFactor(size / (float) DisplayUtils.dp(getContext(), 16));
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        // SRC_IN keeps the rendered alpha but replaces its colour, so the whole note takes this
        // tint.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    public void setMaxWidth(int width) {
        maxWidth = width;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padX = getPaddingLeft() + getPaddingRight();
        // An EXACTLY or AT_MOST spec takes its full size; only an unspecified one uses the
        // renderer's unzoomed width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? renderer.getWidth() + padX : MeasureSpec.getSize(widthMeasureSpec);
        width = Math.min(width, maxWidth);
        // The height is the renderer's height times the zoom, rounded: 100 at 1.5 gives 150, plus
        // the top and bottom padding.
        int height = Math.round(renderer.getHeight() * renderer.getZoomFactor()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Skips drawing while there is no room, since a bitmap cannot be created with a zero size.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // The reused buffer still holds the last frame, so it is cleared before the renderer draws
        // again.
        bitmap.eraseColor(Color.TRANSPARENT);
        renderer.draw2(bitmap, new Rect(0, 0, width, height));
        canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), paint);
    }
}
