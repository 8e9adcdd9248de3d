/*
 * Calls onScrollToLastItem when a list stops scrolling with its final item on screen, using the
 * end-of-list flag that onScroll keeps current.
 */
package com.norlatix.common.data;

import android.widget.AbsListView;

/**
 * 分页滑动监听器。
 */
public abstract class PageableListener implements AbsListView.OnScrollListener {
    private boolean mIsLastItem;

    public PageableListener() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Example: 15 + 5 visible out of 20 total sets the flag; an empty list also sets it,
        // because 0 + 0 == 0.
        mIsLastItem =
                (totalItemCount == (firstVisibleItem + visibleItemCount)) ? true : false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && mIsLastItem) {
            onScrollToLastItem();
        }
    }

    public abstract void onScrollToLastItem();
}
