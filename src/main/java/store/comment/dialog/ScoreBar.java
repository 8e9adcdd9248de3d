package store.comment.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/** A book's score of up to five whole stars; the user may tap one where the bar is not read-only. */
public class ScoreBar extends RatingBar {
    public ScoreBar(Context context) {
        this(context, null);
    }

    public ScoreBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Five stars, a maximum of five and whole steps, so a score runs from 0 to 5.
        setNumStars(5);
        setMax(5);
        setStepSize(1.0f);
    }

    public float getScore() {
        return getRating();
    }

    public void setScore(float score) {
        setRating(score);
    }
}
