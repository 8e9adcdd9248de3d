/*
 * Translation animation that, on each frame, reads the x translation from the transformation
 * matrix. When that value changed, it reports it to the controller as a fraction of the page's
 * content width.
 */
package app.ui.swipeback;

import android.graphics.Matrix;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

// Translation that reports its horizontal progress to the controller on every change.
class SlideProgressAnimation extends TranslateAnimation {
	 final SlideController.SlidePage page ;
	 final SwipeTouchHandler handler;
    SlideProgressAnimation(SwipeTouchHandler handler, float shiftXStart, float shiftXEnd, float shiftYStart, float shiftYEnd, SlideController.SlidePage slidePage) {
        super(shiftXStart, shiftXEnd, shiftYStart, shiftYEnd);
    	this.handler = handler;
    	this.page  = slidePage ;
    }

    @Override
    public boolean getTransformation(long l, Transformation transformation) {
        // The superclass fills the transformation first; its return value says whether more frames
        // follow.
        boolean result = super.getTransformation(l, transformation);
        float values[] = new float[9];
        Matrix m = transformation.getMatrix();
        m.getValues(values);
        // values[2] is the x translation of the matrix
        if(Float.compare(lastOffset, values[2]) != 0)
        {
            SlideController slideController = handler.controller;
            int width = page.getContentView().getWidth();
            // Example: a 270 px offset on a 1080 px wide content view reports 0.25, and a
            // full-width offset reports 1.0.
            slideController.setSlideProgress(page, values[2] / (float)width);
            lastOffset = values[2];
        }
        return result;
    }
    /**
     * Starts at -1 so the first frame is reported even when its offset is 0.
     */
    private float lastOffset = -1F;
}
