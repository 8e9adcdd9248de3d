/*
 * Turns children about a vertical axis. A FlipTransform holds the pivot, as fractions of the
 * child's size, and the angle in degrees. setTransform sets the angle at once, and
 * animateTransform animates the child to it. Both first cancel the child's running animation and
 * then set the pivot, which waits for the child's first layout while its width is still zero.
 */
package app.reader.common.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose children turn about a vertical axis (a fold): each child's turn is a FlipTransform,
 * set at once or animated to.
 */
public class FlipLayout extends FrameLayout {

    public FlipLayout(Context context) {
        super(context);
        // Clipping is off so that a turned child can draw past the frame's bounds.
        setClipChildren(false);
    }

    /** A turn about a vertical axis through the pivot (fractions of the child's size), in degrees. */
    public static class FlipTransform {
        private float pivotX = 0.5f;
        private float pivotY = 0.5f;
        private float rotation = 0f;

        public void setPivot(float x, float y) {
            pivotX = x;
            pivotY = y;
        }

        public void setRotation(float degrees) {
            rotation = degrees;
        }
    }

    public static class FlipLayoutParams extends FrameLayout.LayoutParams {
        public FlipLayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }
    }

    public void setTransform(final View child, final FlipTransform transform) {
        // Cancelling first keeps an unfinished animateTransform from carrying the angle on after
        // it has been set.
        child.animate().cancel();
        applyPivot(child, transform);
        child.setRotationY(transform.rotation);
    }

    public void animateTransform(View child, FlipTransform transform, long duration) {
        child.animate().cancel();
        applyPivot(child, transform);
        child.animate().rotationY(transform.rotation).setDuration(duration).start();
    }

    private static void applyPivot(final View child, final FlipTransform transform) {
        // For a child 200 px wide and 100 px high with pivot (0.5, 0.5), the turn is about (100,
        // 50).
        if (child.getWidth() > 0) {
            child.setPivotX(child.getWidth() * transform.pivotX);
            child.setPivotY(child.getHeight() * transform.pivotY);
            return;
        }
        child.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Removed at once, so the pivot is set only on the first layout; later size
                // changes keep it.
                v.removeOnLayoutChangeListener(this);
                v.setPivotX(v.getWidth() * transform.pivotX);
                v.setPivotY(v.getHeight() * transform.pivotY);
            }
        });
    }
}
