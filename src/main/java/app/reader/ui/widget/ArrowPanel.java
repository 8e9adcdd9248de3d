/*
 * A frame that holds one vertical box of an up arrow, a centre view and a down arrow.
 * setCenterViewResource and addContent both put the centre view in at index 1, between the arrows,
 * and remove the one set before. showAt unions the rects and measures the box against the screen
 * width. It places the box below them if its bottom would stay within the screen height, else
 * above them. It then shows only the arrow that points at the rects, measures again and sets the
 * box's top margin.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A panel that floats over the page beside some rects (a selection): below them where it fits,
 * else above, with an arrow that points at them.
 */
public class ArrowPanel extends FrameLayout {
    private final LinearLayout box;
    private final ImageView upArrow;
    private final ImageView downArrow;
    /**
     * Null until a centre view is set. The arrows alone are children 0 and 1, so adding at index 1
     * puts the centre view between them.
     */
    private View centerView = null;

    public ArrowPanel(Context context) {
        super(context);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        upArrow = new ImageView(context);
        downArrow = new ImageView(context);
        box.addView(upArrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(downArrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public ArrowPanel(Context context, android.util.AttributeSet attrs) {
        // Builds the same panel as the one-argument constructor; the attributes aren't read.
        this(context);
    }

    public void setCenterViewResource(int layoutId) {
        if (centerView != null) {
            box.removeView(centerView);
        }
        // Inflated without attaching so it gets the box's layout params, then added explicitly at
        // index 1.
        centerView = LayoutInflater.from(getContext()).inflate(layoutId, box, false);
        box.addView(centerView, 1);
    }

    public View getCenterView() {
        return centerView;
    }

    public void setUpArrow(int resId) {
        upArrow.setImageResource(resId);
    }

    public void setDownArrow(int resId) {
        downArrow.setImageResource(resId);
    }

    /**
     * showAt overwrites the top margin, so a top value set here lasts only until the next showAt.
     */
    public void setContentMargins(int left, int top, int right, int bottom) {
        ((FrameLayout.LayoutParams) box.getLayoutParams()).setMargins(left, top, right, bottom);
        box.requestLayout();
    }

    /** Puts the view in the middle of the panel, between its arrows, in place of the one there. */
    public void addContent(View view, ViewGroup.LayoutParams params) {
        if (centerView != null) {
            box.removeView(centerView);
        }
        centerView = view;
        // With null params the view wraps its content in both directions.
        box.addView(view, 1, params != null ? params : new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The room between the panel's edge and its content. */
    public void setContentPadding(int left, int top, int right, int bottom) {
        box.setPadding(left, top, right, bottom);
    }

    /** Shows the panel by the rects (in this panel's coordinates): below them where it fits under them, else above. */
    public void showAt(Rect[] rects, boolean animate, int duration) {
        // Starts empty; the first union takes that rect as it is. For example, (10,100,200,120)
        // and (0,120,150,140) give (0,100,200,140). With no rects the bounds stay at 0 and the box
        // goes at the top.
        Rect bounds = new Rect();
        for (Rect rect : rects) {
            bounds.union(rect);
        }
        // Measured at most screen width and with no height limit, so the measured height is the
        // box's natural height.
        box.measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = box.getMeasuredHeight();
        // For example, with a screen 1920 high and a box 400 high, a bottom at 1500 gives 1900 and
        // fits below; a bottom at 1600 gives 2000 and goes above.
        boolean below = bounds.bottom + height <= getResources().getDisplayMetrics().heightPixels;
        upArrow.setVisibility(below ? View.VISIBLE : View.GONE);
        downArrow.setVisibility(below ? View.GONE : View.VISIBLE);
        // Measured again because one arrow is now GONE, which changes the height used for the
        // position above.
        box.measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        height = box.getMeasuredHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
        // Above the rects, the margin is kept at 0 or more so the box doesn't start above the
        // panel's top.
        params.topMargin = below ? bounds.bottom : Math.max(0, bounds.top - height);
        box.setLayoutParams(params);
        if (animate) {
            // Fades the box in from transparent to opaque over the given number of milliseconds.
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(duration);
            box.startAnimation(fade);
        }
    }
}
