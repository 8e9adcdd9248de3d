/*
 * Stacks, top to bottom, a 4 dp status strip, a 40 dp search bar, a 40 dp row of tab titles and a
 * frame that takes the remaining height and holds every tab's page. addTab appends a title and a
 * page, and the first page added becomes current. scrollToPage hides the old page, shows the new
 * one, then calls onPageSelected and the listener. refresh then recolours the titles, sets their
 * dots and moves the search bar. Subclasses hook in through onPageSelected, getScrollOffset and
 * onSearchRequested.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;

/**
 * The store's pager: a status strip, a search bar and a row of tab titles over the tabs' views,
 * of which the current one shows. A page index below 0 stands for the current page. Tabs may be
 * hidden (setTabs names those that show) and marked with a dot.
 */
public class PagerView extends LinearLayout {
    /**
     * Hears a change of the current page; previous is -1 when no page was current before.
     */
    public interface OnPageChangedListener {
        void onPageChanged(int previousPageIndex, int currentPageIndex);
    }

    /** Hears which tab became current. */
    public interface OnSelectChangedListener {
        void onSelectChanged(int index);
    }

    private final View statusView;
    private final TextView searchBarView;
    private final LinearLayout tabView;
    private final FrameLayout pageFrame;
    private final ArrayList<View> pages = new ArrayList<>();
    private final ArrayList<Integer> dotTabs = new ArrayList<>();
    private OnPageChangedListener listener = null;
    /**
     * Stays -1 until a page exists; otherwise it is the index into pages of the page made VISIBLE.
     */
    private int currentPage = -1;

    public PagerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        statusView = new View(context);
        searchBarView = new TextView(context);
        searchBarView.setGravity(Gravity.CENTER_VERTICAL);
        searchBarView.setTextColor(getResources().getColor(AppResources.ColorRes.store__search_bar__hint));
        searchBarView.setBackgroundColor(getResources().getColor(AppResources.ColorRes.store__search_bar__background));
        searchBarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchRequested();
            }
        });
        tabView = new LinearLayout(context);
        tabView.setOrientation(HORIZONTAL);
        pageFrame = new FrameLayout(context);
        addView(statusView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(context, 4)));
        addView(searchBarView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(context, 40)));
        addView(tabView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(context, 40)));
        addView(pageFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public View getStatusView() {
        return statusView;
    }

    public View getTabView() {
        return tabView;
    }

    public View getSearchBarView() {
        return searchBarView;
    }

    public void setOnCurrentPageChangedListener(OnPageChangedListener listener) {
        this.listener = listener;
    }

    public int getCurrentPageIndex() {
        return currentPage;
    }

    public void addTab(String title, View page) {
        // The index is captured before the add, so the title's click handler selects this very
        // page, matching its position in both pages and tabView.
        final int index = pages.size();
        pages.add(page);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(index, true);
            }
        });
        // Width 0 with weight 1 splits the row evenly among the titles.
        tabView.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        page.setVisibility(GONE);
        pageFrame.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The first tab after construction or clearTabs becomes current without animation, which
        // also fires the listener with previous -1; later tabs only redraw the titles.
        if (currentPage < 0) {
            selectPage(0, false);
        } else {
            refresh();
        }
    }

    public void clearTabs() {
        pages.clear();
        tabView.removeAllViews();
        pageFrame.removeAllViews();
        // Reset so that the next addTab makes its page current again as index 0.
        currentPage = -1;
    }

    /** The tabs that show, by index; the others hide. */
    public void setTabs(List<Integer> tabs) {
        for (int i = 0; i < tabView.getChildCount(); i++) {
            // Indexes are matched by List.contains on boxed Integers, so each title costs a linear
            // scan of tabs.
            tabView.getChildAt(i).setVisibility(tabs.contains(i) ? VISIBLE : GONE);
        }
    }

    public void setDotTabs(List<Integer> tabs) {
        dotTabs.clear();
        dotTabs.addAll(tabs);
        refresh();
    }

    public void setDotTabIndex(int index) {
        setDotTabs(java.util.Collections.singletonList(index));
    }

    public void setSearchHint(String hint) {
        searchBarView.setHint(hint);
    }

    public void selectPage(int index, boolean animate) {
        scrollToPage(index, null, animate);
    }

    /** Makes the page current, then runs the callback. */
    public void scrollToPage(int index, Runnable onDone, boolean animate) {
        // An index that is out of range or already current changes nothing here, but refresh and
        // onDone still run below.
        if (index >= 0 && index < pages.size() && index != currentPage) {
            int previous = currentPage;
            if (previous >= 0) {
                // Hiding the previous page first keeps only one page VISIBLE in the frame.
                pages.get(previous).setVisibility(GONE);
            }
            currentPage = index;
            pages.get(index).setVisibility(VISIBLE);
            onPageSelected(index);
            if (listener != null) {
                listener.onPageChanged(previous, index);
            }
        }
        refresh();
        if (onDone != null) {
            onDone.run();
        }
    }

    /** How much of each page shows, by page index: the current one whole, the others not. */
    public SparseArray<Float> getVisibleViewIndexMap() {
        SparseArray<Float> visible = new SparseArray<>();
        for (int i = 0; i < pages.size(); i++) {
            visible.put(i, i == currentPage ? 1f : 0f);
        }
        return visible;
    }

    /** Brings the titles and the search bar in line with the current page. */
    public void refresh() {
        for (int i = 0; i < tabView.getChildCount(); i++) {
            TextView title = (TextView) tabView.getChildAt(i);
            title.setSelected(i == currentPage);
            // Selected state and colour mark only the current title, e.g. with currentPage 2 the
            // third title gets the current colour.
            title.setTextColor(getResources().getColor(i == currentPage
                    ? AppResources.ColorRes.general__tab_bar__current : AppResources.ColorRes.general__tab_bar__title));
            // The dot is a right-hand compound drawable; a resource id of 0 removes it from titles
            // that are no longer listed.
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, dotTabs.contains(i) ? AppResources.DrawableIds.general__shared__dot : 0, 0);
        }
        syncSearchBar();
        invalidate();
    }

    public void onConfigurationChanged() {
        refresh();
    }

    protected void onPageSelected(int index) {
    }

    protected boolean isPagingEnabled() {
        return true;
    }

    /** How far the search bar has moved up over the pages. */
    protected float getScrollOffset() {
        return 0f;
    }

    protected void syncSearchBar() {
        // The sign is negative so the bar moves up by the offset, e.g. an offset of 40 gives
        // translationY -40; with the base offset of 0 it stays in place.
        searchBarView.setTranslationY(-getScrollOffset());
    }

    protected void onSearchRequested() {
    }
}
