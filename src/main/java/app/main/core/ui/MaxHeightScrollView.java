/*
 * Measures like a plain scroll view, then cuts the measured height down to a set cap.
 */
package app.main.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A scroll view no higher than its maximum height (none until set). */
public class MaxHeightScrollView extends ScrollView {
    /**
     * MAX_VALUE leaves heights uncapped.
     */
    private int maxHeight = Integer.MAX_VALUE;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // A new layout makes the cap apply at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // It only cuts: 900-pixel content with a cap of 600 measures 600, and with a cap of 1000
        // stays 900.
        if (getMeasuredHeight() > maxHeight) {
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
        }
    }
}
