/*
 * Wraps a Tabs pager that fills the frame. Titles must be set before setTabViews, which rebuilds
 * every tab and pairs each view with the title at its index; a view past the end of the titles
 * gets an empty title. Tabs adds a title and a one-pixel line above the pager's own content and
 * hides the search bar. It keeps its own copy of the tab titles so that refresh can rewrite each
 * tab's text with its badge count. The tabEnabled flag gates both selection and paging.
 */
package app.ui.settings;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.reader.ui.widget.PagerView;
import framework.page.BasePage;

/**
 * A page's tabs: a title with a line below it over the row of tab titles, each with its count of
 * unread items, and the tabs' views, of which the selected one shows.
 */
public class TabPager extends FrameLayout {
    private final Tabs pagerView;
    private List<String> titles = new ArrayList<>();

    public TabPager(BasePage page) {
        super(page.getContext());
        pagerView = new Tabs(page.getContext());
        addView(pagerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Tabs getPagerView() {
        return pagerView;
    }

    public void setTabTitles(List<String> titles) {
        this.titles = titles;
    }

    /** The tabs' views, in the order of the titles. */
    public void setTabViews(List<View> views) {
        pagerView.clearTabs();
        for (int i = 0; i < views.size(); i++) {
            // For example, three views with titles [a, b] give the tabs a, b and an empty one.
            pagerView.addTab(i < titles.size() ? titles.get(i) : "", views.get(i));
        }
    }

    /** The pager of the tabs, without the store's search bar. */
    public static class Tabs extends PagerView {
        private final TextView titleView;
        private final View titleBottomLine;
        private final List<String> tabTitles = new ArrayList<>();
        private final SparseIntArray badges = new SparseIntArray();
        private OnSelectChangedListener selectListener = null;
        private boolean tabEnabled = true;

        Tabs(Context context) {
            super(context);
            getSearchBarView().setVisibility(GONE);
            titleView = new TextView(context);
            // Inserted at indexes 0 and 1 so the title and its line sit above the children the
            // pager already holds.
            addView(titleView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleBottomLine = new View(context);
            addView(titleBottomLine, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        public TextView getTitleView() {
            return titleView;
        }

        public void setTitleBottomLineVisibility(int visibility) {
            titleBottomLine.setVisibility(visibility);
        }

        public void setOnSelectChangedListener(OnSelectChangedListener listener) {
            selectListener = listener;
        }

        public void setSelectIndex(int index) {
            selectPage(index, false);
        }

        /** Whether the tabs can be switched. */
        public void setTabEnabled(boolean enabled) {
            // Each tab title view is also disabled, so taps on the titles do nothing while the
            // flag is off.
            tabEnabled = enabled;
            ViewGroup tabs = (ViewGroup) getTabView();
            for (int i = 0; i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).setEnabled(enabled);
            }
        }

        /** The count shown after the tab's title; none for 0. */
        public void setTabBadge(int index, int count) {
            // Counts are stored by tab index and applied in refresh. An index with no entry reads
            // as 0 and shows the bare title.
            badges.put(index, count);
            refresh();
        }

        @Override
        public void addTab(String title, View page) {
            tabTitles.add(title);
            super.addTab(title, page);
        }

        @Override
        public void clearTabs() {
            tabTitles.clear();
            super.clearTabs();
        }

        @Override
        public void selectPage(int index, boolean animate) {
            // While tabs are disabled, a selection request, including one from setSelectIndex, is
            // dropped rather than kept for later.
            if (tabEnabled) {
                super.selectPage(index, animate);
            }
        }

        @Override
        protected boolean isPagingEnabled() {
            return tabEnabled;
        }

        @Override
        protected void onPageSelected(int index) {
            if (selectListener != null) {
                selectListener.onSelectChanged(index);
            }
        }

        @Override
        public void refresh() {
            super.refresh();
            ViewGroup tabs = (ViewGroup) getTabView();
            // super.refresh runs first, then the texts are set, and the loop stops at the shorter
            // of the tab views and the titles. For example, the title Notes with count 3 shows
            // "Notes 3"; with count 0 it shows only "Notes".
            for (int i = 0; i < tabs.getChildCount() && i < tabTitles.size(); i++) {
                int count = badges.get(i);
                ((TextView) tabs.getChildAt(i)).setText(count > 0 ? tabTitles.get(i) + " " + count : tabTitles.get(i));
            }
        }
    }
}
