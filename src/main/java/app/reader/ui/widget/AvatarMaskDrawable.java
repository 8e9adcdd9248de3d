/*
 * Composes a mask and a source drawable in an offscreen layer: the mask is drawn first, then the
 * source over it with the given transfer mode, and the layer is merged back onto the canvas. Both
 * inner drawables follow this drawable's bounds, while alpha and colour filter reach the mask
 * alone.
 */
package app.reader.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** A picture (an avatar) drawn through a mask's shape: the mask first, then the picture with the mode. */
public class AvatarMaskDrawable extends Drawable {
    private final Drawable mask;
    private final Xfermode mode;
    private Drawable source;

    public AvatarMaskDrawable(Drawable mask, Xfermode mode) {
        this.mask = mask;
        this.mode = mode;
    }

    public void setSourceDrawable(Drawable source) {
        this.source = source;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mask.setBounds(bounds);
        if (source != null) {
            source.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The separate layer makes the transfer mode combine the source with the mask only, not
        // with what the canvas already holds; restoreToCount closes it.
        int layer = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null);
        mask.setBounds(bounds);
        mask.draw(canvas);
        if (source instanceof BitmapDrawable) {
            Paint paint = ((BitmapDrawable) source).getPaint();
            // The paint belongs to the bitmap drawable, so its earlier mode is put back after
            // drawing.
            Xfermode old = paint.getXfermode();
            paint.setXfermode(mode);
            source.setBounds(bounds);
            source.draw(canvas);
            paint.setXfermode(old);
        } else if (source != null) {
            source.setBounds(bounds);
            source.draw(canvas);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public void setAlpha(int alpha) {
        mask.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mask.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
