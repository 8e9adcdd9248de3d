/*
 * Draws a horizontal progress bar as a rounded rectangle that fills from the left padding in
 * proportion to a value on a 0–100 scale. setProgress stores the value and invalidates, and onDraw
 * rebuilds the rectangle on every pass. After freeze both stop acting: later updates are ignored
 * and nothing more is drawn.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.reader.core.util.Strings;

public class ProgressBarView extends View {
    private final float maxProgress = 100.0f;
    private final Paint paint;
    private final RectF progressRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    private final int progressColor = Color.parseColor(Strings.decode(""));
    private final int cornerRadius;
    private int progress = 0;
    private boolean frozen = false;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the rounded corners.
        this.paint = new Paint(1);
        this.paint.setColor(this.progressColor);
        this.cornerRadius = DisplayUtils.dpToPx(getContext(), 3.0f);
    }

    public void freeze() {
        this.frozen = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!this.frozen) {
            this.progressRect.left = (float) getPaddingLeft();
            this.progressRect.top = 0.0f;
            // For example, width 220, padding 10 on each side and progress 50 give an inner width
            // of 200 and a right edge of 2 × 50 + 10 = 110.
            this.progressRect.right = (getWidth() - getPaddingLeft() - getPaddingRight()) / 100.0f * this.progress + getPaddingLeft();
            this.progressRect.bottom = (float) getHeight();
            // Bars narrower than two corner radii, 6dp, are not drawn at all, so very small values
            // show nothing.
            if (this.progressRect.width() >= ((float) this.cornerRadius) * 2.0f) {
                canvas.drawRoundRect(this.progressRect, (float) this.cornerRadius, (float) this.cornerRadius, this.paint);
            }
        }
    }

    public void setProgress(int progress) {
        if (!this.frozen) {
            this.progress = progress;
            invalidate();
        }
    }
}
