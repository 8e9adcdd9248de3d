/*
 * Clips the wrapped drawable to a rounded rectangle that matches its own bounds; alpha, colour
 * filter and opacity go straight to the wrapped drawable.
 */
package app.reader.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable with rounded corners: all four, or those of the mask (1 top left, 2 top
 * right, 4 bottom left, 8 bottom right).
 */
public class RoundedDrawable extends Drawable {
    private final Drawable drawable;
    private final float radius;
    private final int corners;
    private final Path clip = new Path();

    public RoundedDrawable(Drawable drawable, float radius) {
        // 15 sets all four mask bits (1+2+4+8), rounding every corner.
        this(drawable, radius, 15);
    }

    public RoundedDrawable(Drawable drawable, float radius, int corners) {
        this.drawable = drawable;
        this.radius = radius;
        this.corners = corners;
    }

    @Override
    public void draw(Canvas canvas) {
        // Each corner gets the radius if its bit is set and 0 otherwise; e.g. corners 3 rounds
        // only the top two.
        float tl = (corners & 1) != 0 ? radius : 0f;
        float tr = (corners & 2) != 0 ? radius : 0f;
        float bl = (corners & 4) != 0 ? radius : 0f;
        float br = (corners & 8) != 0 ? radius : 0f;
        clip.reset();
        // The radii go in x,y pairs, clockwise from the top left: top left, top right, bottom
        // right, bottom left.
        clip.addRoundRect(new RectF(getBounds()), new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        // Save and restore keep the clip from spreading to later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(clip);
        drawable.setBounds(getBounds());
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }
}
