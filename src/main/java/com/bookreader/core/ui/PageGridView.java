package com.bookreader.core.ui;

import android.content.Context;
import android.util.AttributeSet;

/** The grid of a page (a dialog's or a panel's choices). */
public class PageGridView extends GridItemView {
    /**
     * Adds nothing to GridItemView.
     */
    public PageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
