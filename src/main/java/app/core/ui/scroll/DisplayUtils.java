package app.core.ui.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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
    /**
     * The same pool as paintPool.
     */
    public static final Pool<Paint> PaintPool = paintPool;
    public static final Pool<PointF> pointPool = new Pool<>(PointF::new);
    /**
     * The same pool as rectPool.
     */
    public static final Pool<Rect> RECT_POOL = rectPool;

    /** A few spare objects of one kind: acquire one, give it back with release. */
    public static final class Pool<T> {
        private final java.util.ArrayDeque<T> spare = new java.util.ArrayDeque<>();
        private final java.util.function.Supplier<T> factory;

        Pool(java.util.function.Supplier<T> factory) {
            this.factory = factory;
        }

        public synchronized T acquire() {
            // push and poll both work at the head, so the last object released is the first
            // reused.
            T item = spare.poll();
            return item != null ? item : factory.get();
        }

        public T obtain() {
            return acquire();
        }

        public synchronized void release(T item) {
            // At most 8 are kept; more are dropped. Release each object once and stop using it:
            // one released twice can go to two users.
            if (spare.size() < 8) spare.push(item);
        }

        public void recycle(T item) {
            release(item);
        }
    }

    public static int dp(Context context, float dp) {
        // Rounded to nearest: 10 dp at density 1.5 is 15 px; 3 dp is 4.5, rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float dp2px(Context context, float dp) {
        // Not rounded: 3 dp at density 1.5 is 4.5.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Focuses the field and shows the soft keyboard for it. */
    public static void showKeyboard(android.widget.EditText edit) {
        edit.requestFocus();
        android.view.inputmethod.InputMethodManager input = (android.view.inputmethod.InputMethodManager)
                edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.showSoftInput(edit, 0);
        }
    }

    /** The settings' and search page's name for hideSoftInput. */
    public static void hideKeyboard(Context context) {
        hideSoftInput(context);
    }

    public static int pxToDp(Context context, float px) {
        // 45 px at density 3 is 15 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return dp(context, dp);
    }

    /** {@link #dpToPx} of a whole number of dp. */
    public static int toPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /** How far a list may be pulled past its ends. */
    public static int getOverScrollHeight(Context context) {
        // At density 3 this is 180 px.
        return dpToPx(context, 60f);
    }

    public static int dipToPx(Context context, float dip) {
        return dp(context, dip);
    }

    /** Draws the drawable at its own size, placed in the box by the gravity. */
    public static void drawWithGravity(Canvas canvas, android.graphics.drawable.Drawable drawable, Rect box, int gravity) {
        Rect bounds = rectPool.acquire();
        // Gravity.apply sets all four sides, so the pooled rect's old values don't matter.
        Gravity.apply(gravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), box, bounds);
        drawable.setBounds(bounds);
        drawable.draw(canvas);
        rectPool.release(bounds);
    }

    public static int dip2px(Context context, float dip) {
        return dp(context, dip);
    }

    /** In pixels of the device's display, for code that has no context at hand. */
    public static int dp(float dp) {
        // Uses the system's display density, not any density a context's configuration sets.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** How much the user scaled the text over its normal size. */
    public static float getScaleFactor(Context context) {
        // 1.0 is normal size; 1.3 is 30% larger.
        return context.getResources().getConfiguration().fontScale;
    }

    public static int getTouchSlop(Context context) {
        // In pixels, scaled for the device.
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static int getAnimationDuration(int level) {
        return (int) getAnimDuration(level);
    }

    /** The view's bounds in the coordinates of another view, or of the window where that is null; into out. */
    public static Rect mapRect(Rect out, View view, View relativeTo) {
        int[] at = new int[2];
        // Both locations are in window coordinates, so subtracting gives the offset: a view at
        // (100, 300) under one at (20, 50) gives (80, 250).
        view.getLocationInWindow(at);
        int left = at[0];
        int top = at[1];
        if (relativeTo != null) {
            relativeTo.getLocationInWindow(at);
            left -= at[0];
            top -= at[1];
        }
        out.set(left, top, left + view.getWidth(), top + view.getHeight());
        return out;
    }

    /** Runs the runnable once the view is laid out: now where it is, else after its next layout. */
    public static void postWhenLaidOut(final View view, final Runnable runnable) {
        // Runs at once, on the caller's thread, when laid out with no layout pending; otherwise
        // the listener removes itself, so the runnable runs once.
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            runnable.run();
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                view.removeOnLayoutChangeListener(this);
                runnable.run();
            }
        });
    }

    /** The system's short (0), medium (1) or long (2) animation time, in milliseconds. */
    public static long getAnimDuration(int level) {
        // Below 0 counts as short and above 2 as long.
        int id = level <= 0 ? android.R.integer.config_shortAnimTime
                : level == 1 ? android.R.integer.config_mediumAnimTime : android.R.integer.config_longAnimTime;
        return Resources.getSystem().getInteger(id);
    }

    /**
     * Fades the view from one alpha to another over the duration; keepEnd leaves it at the end alpha.
     * The runnable (may be null) runs when the fade ends.
     */
    public static void fadeView(View view, float from, float to, long duration, boolean keepEnd, final Runnable onEnd) {
        android.view.animation.AlphaAnimation fade = new android.view.animation.AlphaAnimation(from, to);
        play(view, fade, duration, keepEnd, onEnd);
    }

    /**
     * Moves the view from one offset to another, each a fraction of its own size; keepEnd leaves it at
     * the end. The runnable (may be null) runs when the move ends.
     */
    public static void animateTranslation(View view, float fromX, float toX, float fromY, float toY, long duration,
                                          boolean keepEnd, final Runnable onEnd) {
        int self = android.view.animation.Animation.RELATIVE_TO_SELF;
        android.view.animation.TranslateAnimation move =
                new android.view.animation.TranslateAnimation(self, fromX, self, toX, self, fromY, self, toY);
        play(view, move, duration, keepEnd, onEnd);
    }

    /** Starts the animation on the view; keepEnd leaves it at its end, and the runnable (may be null) runs then. */
    public static void play(View view, android.view.animation.Animation animation, long duration, boolean keepEnd,
                             final Runnable onEnd) {
        animation.setDuration(duration);
        // Without fill-after the view draws back at its start when the animation ends; either way
        // its layout and touch area stay put.
        animation.setFillAfter(keepEnd);
        animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /** Moves the rectangle from the view's coordinates to the screen's. */
    public static void mapRectToScreen(RectF rect, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.offset(location[0], location[1]);
    }

    public static void mapPointToScreen(PointF point, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        point.offset(location[0], location[1]);
    }

    /** How long one step of a shelf animation of that level (as {@link #getAnimDuration}) takes. */
    public static int getStepDuration(int level) {
        return (int) getAnimDuration(level);
    }

    /** How long a scroll of that level (as {@link #getAnimDuration}) animates. */
    public static int scrollDuration(int level) {
        return (int) getAnimDuration(level);
    }

    public static boolean isInRange(double value, double min, double max) {
        return value >= min && value <= max;
    }

    /** The angle between the line from one point to the other and the horizontal: 0 to 90 degrees. */
    public static double getAngle(PointF from, PointF to) {
        // Absolute values fold every direction into 0 to 90: from (0, 0) to (-3, 3) gives 45.
        return Math.toDegrees(Math.atan2(Math.abs(to.y - from.y), Math.abs(to.x - from.x)));
    }

    /** Whether the line from one point to the other heads between two angles, in degrees from 0 to 360 (y down: 90 is straight down). */
    public static boolean isWithinAngle(PointF from, PointF to, double min, double max) {
        // atan2 gives -180 to 180; negatives are shifted, so straight up, -90, becomes 270.
        double angle = Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        if (angle < 0) {
            angle += 360;
        }
        // Inclusive, with min at most max; a span across 0, such as 350 to 10, needs two checks.
        return isInRange(angle, min, max);
    }

    /** Slow at the end: 0 gives 0 and 1 gives 1. */
    public static float easeOut(float t) {
        // t is clamped to 0..1; t = 0.5 gives 0.75.
        float rest = 1f - Math.max(0f, Math.min(t, 1f));
        return 1f - rest * rest;
    }

    /** Runs the task once the view is laid out: after the pending layout, or soon if none is. */
    public static void runAfterLayout(final View view, final Runnable task) {
        // Even with no layout pending, the task is posted, not run now, so it always runs later.
        if (!view.isLayoutRequested()) {
            view.post(task);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the task runs once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }

    /** Sets out to the part of the view that shows inside the root, in the view's coordinates. */
    public static Rect computeVisibleRect(Rect out, View root, View view) {
        // When no part shows, out is set empty.
        if (!view.getLocalVisibleRect(out)) {
            out.setEmpty();
        }
        return out;
    }

    /** Moves the rect from the child's coordinates into those of its ancestor parent. */
    public static Rect transformRect(Rect rect, View child, View parent) {
        // parent must be an ancestor of child, or the offset call throws; the same view, or a
        // parent that is no group, leaves the rect as it is.
        if (child != parent && parent instanceof ViewGroup) {
            ((ViewGroup) parent).offsetDescendantRectToMyCoords(child, rect);
        }
        return rect;
    }

    public static void showSoftInput(EditText input) {
        // A null field is ignored here, but not by the two-argument form.
        if (input != null) {
            showSoftInput(input, 0);
        }
    }

    public static void showSoftInput(EditText input, int flags) {
        input.requestFocus();
        InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(input, flags);
        }
    }

    /** Hides the soft keyboard of the activity that the context belongs to. */
    public static void hideSoftInput(Context context) {
        android.app.Activity activity = null;
        // Unwraps to the activity; with no activity, or no focused view in it, nothing is hidden.
        for (Context c = context; c instanceof android.content.ContextWrapper; c = ((android.content.ContextWrapper) c).getBaseContext()) {
            if (c instanceof android.app.Activity) {
                activity = (android.app.Activity) c;
                break;
            }
        }
        View focus = activity == null ? null : activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Sets out to the size of one line of the text, at most maxWidth wide, and returns it. */
    public static Rect measureText(Rect out, Paint paint, String text, int maxWidth) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Ascent is negative, so descent - ascent is the line height. A width of 120.3 becomes
        // 121, then 100 under a maxWidth of 100.
        out.set(0, 0, Math.min((int) Math.ceil(paint.measureText(text)), maxWidth), fm.descent - fm.ascent);
        return out;
    }

    /** A pause of the given number of seconds, in milliseconds. */
    public static long toMillis(int seconds) {
        // Multiplied as long, so large counts do not overflow int: 3 gives 3000.
        return seconds * 1000L;
    }

    /** Fades the view in (the runnable, may be null, runs after). */
    public static void fadeIn(View view, Runnable onEnd) {
        fadeView(view, 0f, 1f, getAnimDuration(0), false, onEnd);
    }

    /** Shows the view sliding down into its place (the runnable, may be null, runs after). */
    public static void animateShow(View view, Runnable onEnd) {
        // Starts one full height above its place.
        animateTranslation(view, 0f, 0f, -1f, 0f, getAnimDuration(0), false, onEnd);
    }

    /** Fades the view out, leaving it faded (the runnable, may be null, runs after). */
    public static void animateHide(View view, Runnable onEnd) {
        // Fill-after keeps it drawn faded, but it stays visible to layout and touch.
        fadeView(view, 1f, 0f, getAnimDuration(0), true, onEnd);
    }

    /** Slides the view up out of sight (the runnable, may be null, runs after). */
    public static void animateRemove(View view, Runnable onEnd) {
        // Not kept at its end, so it draws back in place afterwards unless onEnd hides it.
        animateTranslation(view, 0f, 0f, 0f, -1f, getAnimDuration(0), false, onEnd);
    }

    /** Draws the drawable at its own size inside the bounds, placed there by the gravity. */
    public static void drawDrawable(Canvas canvas, android.graphics.drawable.Drawable drawable, Rect bounds, int gravity) {
        // Makes a new Rect on each call.
        Rect out = new Rect();
        Gravity.apply(gravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bounds, out);
        drawable.setBounds(out);
        drawable.draw(canvas);
    }

    /** Draws one line of text inside the bounds, placed there by the gravity (Gravity.CENTER, ...). */
    public static void drawText(Canvas canvas, String text, Rect bounds, int gravity, Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int width = (int) Math.ceil(paint.measureText(text));
        int height = fm.descent - fm.ascent;
        Rect out = new Rect();
        Gravity.apply(gravity, width, height, bounds, out);
        // Baseline is top minus ascent: top 10 with ascent -12 draws at 22.
        canvas.drawText(text, out.left, out.top - fm.ascent, paint);
    }

    public static void drawText(Canvas canvas, String text, RectF bounds, int gravity, Paint paint) {
        Rect rect = new Rect();
        // Each side is rounded to the nearest whole pixel.
        bounds.round(rect);
        drawText(canvas, text, rect, gravity, paint);
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        // The width in the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The screen's height in pixels. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The system shows its dark (night) theme. */
    public static boolean isNightMode(Context context) {
        // An undefined night mode counts as not night.
        return (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
}
