/*
 * Fills its bounds with one color as a rectangle whose corners can be rounded one by one.
 * cornerMask selects the corners, judged by the clip rectangles in draw: bit 0x01 top-left, 0x02
 * top-right, 0x04 bottom-left and 0x08 bottom-right. The constructors always set all four bits, so
 * draw takes the single rounded-rectangle path. The per-corner path builds the shape from square
 * strips plus clipped rounded corners.
 */
package app.reader.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectCornerDrawable extends Drawable {

    private Paint paint = new Paint();
    /**
     * Horizontal and vertical corner radii in pixels; they also size the corner squares in the
     * per-corner path.
     */
    private float radiusX,radiusY;
    private int cornerMask;

    public RoundRectCornerDrawable() {
        // Defaults to 5 by 5 pixel radii in opaque black.
        this(5f, 5f, 0xFF000000);
    }

    public RoundRectCornerDrawable(float rx, float ry,int color) {

        this.radiusX = rx;
        this.radiusY = ry;
        paint.setColor(color);
        paint.setAntiAlias(true);
        cornerMask = 0x0F;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {

        // Bounds are copied into a new RectF on each draw, so later bound changes are picked up.
        RectF rectf = new RectF(this.getBounds());
        if (cornerMask == 0x00) {
            canvas.drawRect(rectf, paint);
        }else if ((cornerMask&0x0F)==0x0F) {
            canvas.drawRoundRect(rectf, radiusX, radiusY, paint);
        } else {
            // Five strips form a cross: the center, then the left, top, bottom and right edges
            // between the corners. This leaves four radiusX by radiusY corner squares for the code
            // below. For example, bounds of 100 by 60 with radii of 5 give a 90 by 50 center.
            canvas.drawRect(rectf.left+radiusX, rectf.top + radiusY,
                    rectf.right-radiusX,rectf.bottom-radiusY,paint);
            canvas.drawRect(rectf.left,
                    rectf.top + radiusY,
        			rectf.left + radiusX,rectf.bottom-radiusY,
        			paint);

            canvas.drawRect(rectf.left + radiusX,
                    rectf.top,rectf.right-radiusX,
        			rectf.top+radiusY,paint);
            
            canvas.drawRect(rectf.left + radiusX,
                    rectf.bottom - radiusY,rectf.right-radiusX,
                    rectf.bottom,paint);

            canvas.drawRect(rectf.right-radiusX,
                    rectf.top + radiusY,
                    rectf.right,rectf.bottom-radiusY,paint);

            // A rounded corner draws the full rounded rectangle clipped to that corner square.
            // save and restore drop the clip afterwards so later corners are not cut.
            if ((cornerMask&0x01)==0x01) {
                canvas.save();

                canvas.clipRect(rectf.left, rectf.top,
                        rectf.left + radiusX, rectf.top + radiusY);
                canvas.drawRoundRect(rectf, radiusX, radiusY, paint);
                canvas.restore();
            } else {

                // An unset corner bit fills the whole corner square, giving a sharp corner.
                canvas.drawRect(rectf.left,rectf.top,
                        rectf.left +radiusX,
                        rectf.top + radiusY, paint);
            }

            if ((cornerMask&0x02)==0x02) {
                canvas.save();

                canvas.clipRect(rectf.right - radiusX, rectf.top,
                        rectf.right, rectf.top + radiusY);
                canvas.drawRoundRect(rectf, radiusX, radiusY, paint);
                canvas.restore();
            } else {							
                canvas.drawRect(rectf.right-radiusX,
                        rectf.top, rectf.right,
                        rectf.top + radiusY, paint);
            }

            if ((cornerMask&0x04)==0x04) {
                canvas.save();

                canvas.clipRect(rectf.left, rectf.bottom - radiusY,
                        rectf.left + radiusX, rectf.bottom);
                canvas.drawRoundRect(rectf, radiusX, radiusY, paint);
                canvas.restore();
            } else {
                canvas.drawRect(rectf.left, rectf.bottom-radiusY,
                        rectf.left+radiusX,rectf.bottom,paint);
            }

            if ((cornerMask&0x08)==0x08) {
                canvas.save();

                canvas.clipRect(rectf.right - radiusX, rectf.bottom - radiusY,
                        rectf.right, rectf.bottom);
                canvas.drawRoundRect(rectf, radiusX, radiusY, paint);
                canvas.restore();
            } else {
                canvas.drawRect(rectf.right - radiusX,
                        rectf.bottom - radiusY, rectf.right,
                        rectf.bottom,paint);
            }
        }
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * Alpha and color filters are ignored; only the paint's color affects drawing.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public Drawable mutate() {
        // Returns a new drawable with the same radii and color, so changes to it leave this one
        // unaffected. The constructor resets the corner mask to all four corners.
        return new RoundRectCornerDrawable(radiusX, radiusY, paint.getColor());
    }

}
