package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable framed by a shadow (a drawable whose padding says how far the shadow reaches); what it
 * holds is drawn inside that padding by its subclasses.
 */
public class ShadowDrawable extends Drawable {
    protected final Context context;
    protected final Rect padding = new Rect();
    /**
     * Fixed at construction; when false, no shadow is drawn and no padding is taken.
     */
    private final boolean shadowEnabled;
    private Drawable shadow;
    private boolean animating = false;

    public ShadowDrawable(Context context, boolean shadowEnabled) {
        this.context = context;
        this.shadowEnabled = shadowEnabled;
    }

    /** The shadow's drawable (0: none). */
    public void setShadow(int resId) {
        // An id the resources lack also leaves no shadow.
        shadow = resId == 0 ? null : ResourceDrawables.getDrawable(context, resId);
        // Cleared first, so a removed or disabled shadow leaves no padding behind.
        padding.setEmpty();
        if (shadow != null && shadowEnabled) {
            shadow.getPadding(padding);
        }
        // The new shadow takes the current bounds at once; later changes follow through
        // onBoundsChange.
        shadowBoundsChanged();
    }

    private void shadowBoundsChanged() {
        if (shadow != null) {
            shadow.setBounds(getBounds());
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        shadowBoundsChanged();
    }

    @Override
    public boolean getPadding(Rect out) {
        out.set(padding);
        // True only when some side has padding, as Drawable.getPadding reports.
        return (padding.left | padding.top | padding.right | padding.bottom) != 0;
    }

    /** Where the drawable is placed: its bounds' left and top start its content's coordinates. */
    public Rect getOffset() {
        return getBounds();
    }

    /** The bounds inside the shadow. */
    public Rect getContentBounds(Rect out) {
        Rect b = getBounds();
        // Bounds 0,0,100,150 with padding 4 on each side give 4,4,96,146.
        out.set(b.left + padding.left, b.top + padding.top, b.right - padding.right, b.bottom - padding.bottom);
        return out;
    }

    /** While the drawable moves (an animation), its shadow is left out. */
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the shadow is drawn here; the content inside the padding is left to subclasses.
        if (shadowEnabled && shadow != null && !animating) {
            shadow.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (shadow != null) {
            shadow.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (shadow != null) {
            shadow.setColorFilter(cf);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
