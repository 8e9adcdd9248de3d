/*
 * An indeterminate spinner that is hidden when created; startProgress and stopProgress only show
 * and hide it.
 */
package com.norlatix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/** A spinner that shows only while progress runs. */
public class FloatingProgressView extends ProgressBar {

    public FloatingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        setVisibility(View.GONE);
    }

    public void startProgress() {
        setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        setVisibility(View.GONE);
    }
}
