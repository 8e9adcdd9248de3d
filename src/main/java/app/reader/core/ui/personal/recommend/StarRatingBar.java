/*
 * Draws a five-star rating by whole or half stars. setStar clamps the rating to 0–5 and rounds it
 * down to the current step. onDraw paints each star as a grey circle, then repaints the filled
 * part of it in colour, clipped to that part. setStepSize rounds the kept rating again.
 */
package app.reader.core.ui.personal.recommend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Five stars, filled up to the rating, by whole or half stars. */
public class StarRatingBar extends View {
    public enum StepSize {
        half(0.5f), full(1f);

        final float step;

        StepSize(float step) {
            this.step = step;
        }
    }

    private static final int STARS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float star;
    private StepSize stepSize = StepSize.full;

    public StarRatingBar(Context context) {
        this(context, null);
    }

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStepSize(StepSize stepSize) {
        this.stepSize = stepSize;
        // Rounding again can lose a half: 3.5 becomes 3 under full steps and stays 3 if half steps
        // come back.
        setStar(star);
    }

    /** The rating, in stars (0 to 5), rounded down to the step. */
    public void setStar(float star) {
        float clamped = Math.max(0f, Math.min(STARS, star));
        // For 3.7 at half steps, floor(7.4) × 0.5 = 3.5; at full steps, floor(3.7) × 1 = 3.
        this.star = (float) Math.floor(clamped / stepSize.step) * stepSize.step;
        invalidate();
    }

    public float getStar() {
        return star;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each star takes a square cell: the smaller of the height and a fifth of the width, laid
        // out from the left.
        float size = Math.min(getHeight(), getWidth() / (float) STARS);
        for (int i = 0; i < STARS; i++) {
            // For a rating of 3.5, stars 0–2 get 1, star 3 gets 0.5, and star 4 gets 0 (clamped
            // from -0.5).
            float fill = Math.max(0f, Math.min(1f, star - i));
            float left = i * size;
            paint.setColor(Color.LTGRAY);
            canvas.drawCircle(left + size / 2, size / 2, size * 0.4f, paint);
            if (fill > 0) {
                paint.setColor(0xFFFFB400);
                canvas.save();
                // The clip keeps only the left fraction of the coloured circle, so a half star
                // shows its left half filled.
                canvas.clipRect(left, 0, left + size * fill, size);
                canvas.drawCircle(left + size / 2, size / 2, size * 0.4f, paint);
                canvas.restore();
            }
        }
    }
}
