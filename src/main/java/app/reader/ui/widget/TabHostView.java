package app.reader.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A row of tab titles, with a slot at its left (a back button), over the tabs' pages: the pager
 * without the store's search bar. The titles switch tabs only once the content is ready.
 */
public class TabHostView extends PagerView {
    public interface OnCurrentPageChangedListener {
        void onCurrentPageChanged(int oldPosition, int newPosition);
    }

    private final FrameLayout leftLayout;

    public TabHostView(Context context) {
        super(context);
        // GONE takes no space, so the titles sit right under the status strip.
        getSearchBarView().setVisibility(GONE);
        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        // The titles are moved into a new row at the same place with the same height, so a left
        // slot fits beside them.
        int index = indexOfChild(getTabView());
        ViewGroup.LayoutParams params = getTabView().getLayoutParams();
        // Removed first: a view may have only one parent, and adding it to the row would throw
        // otherwise.
        removeView(getTabView());
        leftLayout = new FrameLayout(context);
        tabRow.addView(leftLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The titles take the width the left slot leaves.
        tabRow.addView(getTabView(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        addView(tabRow, index, params);
    }

    public ViewGroup getLeftLayout() {
        return leftLayout;
    }

    public void setOnCurrentPageChangedListener(final OnCurrentPageChangedListener listener) {
        // Wraps the listener for PagerView; it replaces any listener set before.
        setOnCurrentPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(int previousPageIndex, int currentPageIndex) {
                listener.onCurrentPageChanged(previousPageIndex, currentPageIndex);
            }
        });
    }

    public void selectTab(int index) {
        // Switches at once: animate is false, so readiness is not checked.
        super.selectPage(index, false);
    }

    /** A tap on a title switches tabs once the content is ready. */
    @Override
    public void selectPage(int index, boolean animate) {
        // Title taps come with animate true; a call with false switches whether the content is
        // ready or not.
        if (!animate || isContentReady()) {
            super.selectPage(index, animate);
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        return isContentReady();
    }

    /**
     * Always ready here; a subclass returning false holds back title taps and paging.
     */
    protected boolean isContentReady() {
        return true;
    }
}
