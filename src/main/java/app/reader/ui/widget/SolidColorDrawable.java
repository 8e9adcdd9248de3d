/*
 * Fills its whole bounds with one paint colour. setColor and setAlpha only change the paint and
 * invalidate nothing, and colour filters are ignored.
 */
package app.reader.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SolidColorDrawable extends Drawable {
    private Paint paint = new Paint();
    
    /**
     * The new colour appears only at the next draw, so the caller must trigger a redraw.
     */
    public void setColor(int color) {
        this.paint.setColor(color);
    }
    
    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(this.getBounds(), this.paint);
    }
    
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
    
    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }
    
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
