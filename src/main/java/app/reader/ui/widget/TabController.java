/*
 * Builds a vertical layout: a 44dp title row over a frame that holds every tab's page view, with
 * only the current one visible. addTab registers the page as a sub-controller, appends a clickable
 * title and a hidden page view, and makes the first added tab current. setCurrentTab deactivates
 * and hides the old page, shows and activates the new one, and recolours the titles. currentTab
 * indexes both tabs and the title row, which grow in step.
 */
package app.reader.ui.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * A page of tabs: a bar of titles over the current tab's page. Picking a title makes that tab
 * current: its page becomes active and shows, the previous one goes inactive and hides.
 */
public class TabController extends BasePage {
    private final LinearLayout tabBar;
    private final FrameLayout tabFrame;
    private final ArrayList<BasePage> tabs = new ArrayList<>();
    /**
     * Stays -1 until the first tab is added; getCurrentPage returns null meanwhile.
     */
    private int currentTab = -1;

    public TabController(PageHost host) {
        super(host);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        tabBar = new LinearLayout(host);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(getResources().getColor(AppResources.ColorRes.general__tab_bar__background));
        tabFrame = new FrameLayout(host);
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(host, 44)));
        // Height 0 with weight 1 lets the frame take all the height left under the bar.
        root.addView(tabFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    public void addTab(BasePage page, String title) {
        // When addSubController refuses the page, nothing is added and no title appears.
        if (!addSubController(page)) {
            return;
        }
        // The page's position in tabs, which also matches its title's position in the bar because
        // both are appended together.
        final int index = tabs.size();
        tabs.add(page);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(index);
            }
        });
        tabBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        page.getContentView().setVisibility(View.GONE);
        tabFrame.addView(page.getContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the first tab becomes current by itself; later tabs just get their titles
        // recoloured to the unselected look.
        if (currentTab < 0) {
            setCurrentTab(0);
        } else {
            showTitles();
        }
    }

    public void setCurrentTab(int index) {
        // Indices out of range or already current are ignored, so no page is activated twice.
        if (index < 0 || index >= tabs.size() || index == currentTab) {
            return;
        }
        if (currentTab >= 0) {
            BasePage previous = tabs.get(currentTab);
            deactivate(previous);
            previous.getContentView().setVisibility(View.GONE);
        }
        currentTab = index;
        BasePage current = tabs.get(index);
        current.getContentView().setVisibility(View.VISIBLE);
        activate(current);
        showTitles();
    }

    /** The bar of the tabs' titles. */
    public ViewGroup getTabBar() {
        return tabBar;
    }

    public BasePage getCurrentPage() {
        return currentTab < 0 ? null : tabs.get(currentTab);
    }

    private void showTitles() {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            // The cast holds only while every child of the bar is a TextView from addTab; a view
            // of another type added through getTabBar would make it throw.
            TextView title = (TextView) tabBar.getChildAt(i);
            title.setSelected(i == currentTab);
            title.setTextColor(getResources().getColor(i == currentTab
                    ? AppResources.ColorRes.general__tab_bar__current : AppResources.ColorRes.general__tab_bar__title));
        }
    }
}
