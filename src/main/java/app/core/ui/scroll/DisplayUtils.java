package app.core.ui.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

/**
 * Converts sizes between density-independent pixels and the screen's pixels.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Spare rects for drawing code, so that each frame does not allocate new ones. */
    public static final Pool<Rect> rectPool = new Pool<>(Rect::new);
    public static final Pool<RectF> rectFPool = new Pool<>(RectF::new);
    public static final Pool<Paint> paintPool = new Pool<>(Paint::new);

    /** A few spare objects of one kind: acquire one, give it back with release. */
    public static final class Pool<T> {
        private final java.util.ArrayDeque<T> spare = new java.util.ArrayDeque<>();
        private final java.util.function.Supplier<T> factory;

        Pool(java.util.function.Supplier<T> factory) {
            this.factory = factory;
        }

        public synchronized T acquire() {
            T item = spare.poll();
            return item != null ? item : factory.get();
        }

        public synchronized void release(T item) {
            if (spare.size() < 8) spare.push(item);
        }
    }

    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return dp(context, dp);
    }

    public static int dipToPx(Context context, int dip) {
        return dp(context, dip);
    }

    /** Sets out to the size of one line of the text, at most maxWidth wide, and returns it. */
    public static Rect measureText(Rect out, Paint paint, String text, int maxWidth) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        out.set(0, 0, Math.min((int) Math.ceil(paint.measureText(text)), maxWidth), fm.descent - fm.ascent);
        return out;
    }

    /** A pause of the given number of seconds, in milliseconds. */
    public static long toMillis(int seconds) {
        return seconds * 1000L;
    }

    /** Draws one line of text inside the bounds, placed there by the gravity (Gravity.CENTER, ...). */
    public static void drawText(Canvas canvas, String text, Rect bounds, int gravity, Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int width = (int) Math.ceil(paint.measureText(text));
        int height = fm.descent - fm.ascent;
        Rect out = new Rect();
        Gravity.apply(gravity, width, height, bounds, out);
        canvas.drawText(text, out.left, out.top - fm.ascent, paint);
    }

    public static void drawText(Canvas canvas, String text, RectF bounds, int gravity, Paint paint) {
        Rect rect = new Rect();
        bounds.round(rect);
        drawText(canvas, text, rect, gravity, paint);
    }
}
