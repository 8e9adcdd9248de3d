package app.reader.core.ui.widget.anim;

import android.view.View;

import app.core.ui.scroll.DisplayUtils;

/** The reader overlays' view animations: a fade, and a move by pixel offsets. */
public final class ViewAnimator {
    private ViewAnimator() {
    }

    /** Fades the view from one alpha to another; keepEnd leaves it there; onEnd (may be null) runs at the end. */
    public static void fade(View view, float from, float to, long duration, boolean keepEnd, Runnable onEnd) {
        DisplayUtils.fadeView(view, from, to, duration, keepEnd, onEnd);
    }

    /** Moves the view from (fromX, fromY) to (toX, toY), in pixels off its place; onEnd (may be null) runs at the end. */
    public static void animate(View view, float fromX, float toX, float fromY, float toY, long duration,
                               boolean keepEnd, final Runnable onEnd) {
        // A TranslateAnimation moves only where the view is drawn; its layout bounds and touch
        // area stay in place.
        DisplayUtils.play(view, new android.view.animation.TranslateAnimation(fromX, toX, fromY, toY), duration, keepEnd, onEnd);
    }
}
