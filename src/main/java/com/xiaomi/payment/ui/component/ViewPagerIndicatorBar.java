/*
 * Horizontal bar of dot views, rebuilt by setIndicatorNum and marked by setSelected.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.payment.platform.R;

/** A row of dots, one a page, the selected page's dot marked. */
public class ViewPagerIndicatorBar extends LinearLayout {

    public ViewPagerIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setIndicatorNum(int num) {
        removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.mibi_indicator_size);
        for (int i = 0; i < num; i++) {
            View dot = new View(getContext());
            dot.setBackgroundResource(R.drawable.mibi_indicator_dot);
            LayoutParams params = new LayoutParams(size, size);
            // Half-size margins on both sides put a full dot size between neighbours: with a size
            // of 8 px each dot takes 16 px, so three dots need 48 px.
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        // A new set of dots starts with the first one marked; with num 0 there are no dots to
        // mark.
        setSelected(0);
    }

    /** Marks the dot of the page shown. */
    public void setSelected(int position) {
        // A position out of range leaves every dot unmarked.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
