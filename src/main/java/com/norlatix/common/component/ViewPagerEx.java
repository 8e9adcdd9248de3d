package com.norlatix.common.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The payment screens' pager. */
public class ViewPagerEx extends ViewPager {

    /**
     * Only this constructor exists, so the pager is made from layouts.
     */
    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
