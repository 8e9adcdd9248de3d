/*
 * Lays out one numbered callout view per callout of a file entry. Each child is placed by a static
 * matrix translation to the point a PositionCalculator gives for its index, instead of by normal
 * layout. As a LoadingListener, the layer fades out when loading starts and fades back in on
 * dismiss. It hides at once on finish, and on progress only the callout whose index matches shows
 * its text.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import app.core.ui.scroll.DisplayUtils;
import app.pdf.layout.page.FileEntry;
import app.reader.core.ui.widget.anim.ViewAnimator;

public class PageIndicatorLayout extends FrameLayout implements LoadingListener {
    private PositionCalculator positioner;

    public PageIndicatorLayout(Context context, FileEntry annotation, PositionCalculator positioner) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        // Static transformations must be enabled for getChildStaticTransformation to be consulted
        // when children draw; with clipping off, translated children can draw outside this
        // layout's bounds.
        setStaticTransformationsEnabled(true);
        this.positioner = positioner;

        int count = annotation.getCalloutCount();

        for (int i = 0; i < count; i++) {
            // Callouts are numbered from 1 while child indices start at 0; -2 is WRAP_CONTENT and
            // 48 is Gravity.TOP.
            addView(new CalloutView(getContext(), annotation.getCallout(i), i + 1), new FrameLayout.LayoutParams(-2, -2, 48));
        }
    }

    // region Implementation of LoadingListener

    @Override
    public void onStart() {
        // Already hidden, so a second fade-out is skipped.
        if (getVisibility() == View.INVISIBLE) {
            return;
        }

        clearAnimation();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        };

        ViewAnimator.fade(this, 1.0f, 0.0f, DisplayUtils.getAnimationDuration(1), false, runnable);
    }

    @Override
    public void onProgress(int progress) {
        for (int i = 0; i < getChildCount(); i++) {
            CalloutView child = (CalloutView) getChildAt(i);
            // Only the child whose index equals progress shows its text, so a progress outside 0
            // to count-1 hides every text.
            child.setShowTextView(i == progress);
        }
    }

    @Override
    public void onDismiss() {
        if (getVisibility() == View.VISIBLE) {
            return;
        }

        clearAnimation();
        setVisibility(View.VISIBLE);
        ViewAnimator.fade(this, 0.0f, 1.0f, DisplayUtils.getAnimationDuration(1), false, null);
    }

    @Override
    public void onFinish() {
        clearAnimation();
        setVisibility(INVISIBLE);
    }

    // endregion

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation transformation) {
        int i = indexOfChild(child);
        PointF position = positioner.getPointAt(this, i);
        // Center the child horizontally on its computed position.
        float left = position.x - (child.getWidth() / 2);
        float top = position.y;

        transformation.clear();
        transformation.setTransformationType(Transformation.TYPE_MATRIX);
        transformation.getMatrix().setTranslate(left, top);

        // Returning true makes the framework apply this translation when drawing the child.
        return true;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }
}
