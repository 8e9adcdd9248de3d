/*
 * Hosts a swipeable set of WebTabController tabs in a PagerView that also owns the tab strip, the
 * status view and the search bar. Index i in subControllers corresponds to page i in the pager, so
 * tabs must be added in display order. A page change activates the controller at the new index,
 * deactivates every other active one, then refreshes the status view and the search hint. The
 * search bar and tab strip are shifted vertically to follow each tab's scroll range: they are
 * blended across the visible pages while swiping and animated when a page is selected.
 */
package app.store.payment;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;

import app.reader.core.util.Strings;
import app.reader.personal.SurfingGuideHost;
import app.reader.ui.widget.PagerView;
import com.app.reader.store.widget.SearchBarFeature;
import com.app.res.R;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;

public class PagedTabController extends BasePage {
    private final PagerView pager;
    /**
     * Positions here must match the pager's page indices, because lookups by page index read this
     * list directly.
     */
    private final ArrayList<WebTabController> subControllers = new ArrayList<>();

    public View getStatusView() {
        return pager.getStatusView();
    }

    public View getTabView() {
        return pager.getTabView();
    }

    public View getSearchBarView() {
        return pager.getSearchBarView();
    }

    public int getTabTranslation() {
        return (int) getTabView().getTranslationY();
    }

    public PagedTabController(PageHost context) {
        super(context);

        pager = new PagerView(getContext()) {
            @Override
            protected void onPageSelected(int index) {

                super.onPageSelected(index);

                // Ignores indices outside the tab list, such as negative ones.
                if (index >= 0 && index <= subControllers.size() - 1) {
                    View searchBar = getSearchBarView();
                    int scrollY = subControllers.get(index).getScrollRange();
                    // The bar slides up by the tab's scroll range but never past its own height: a
                    // range of 40 with a 60px bar slides to -40, while a range of 100 stops at
                    // -60.
                    slideViewY(searchBar, (int) searchBar.getTranslationY(), Math.max(-scrollY, -searchBar.getHeight()));
                }
            }

            @Override
            protected boolean isPagingEnabled() {
                return PagedTabController.this.isPagingEnabled();
            }

            @Override
            protected float getScrollOffset() {
                float searchHeight = 0;
                for (int i = 0; i < getVisibleViewIndexMap().size(); i++) {
                    // Sums each tab's scroll range as a fraction of the search bar height, eased
                    // and weighted by the page's value in the visible-view map.
                    searchHeight += (DisplayUtils.easeOut(subControllers.get(i).getScrollRange() / (float) getSearchBarView().getHeight())) * getVisibleViewIndexMap().get(i);
                }
                return searchHeight;
            }

            @Override
            protected void syncSearchBar() {
                super.syncSearchBar();
                View searchBar = getSearchBarView();
                int scrollY = 0;
                for (int i = 0; i < getVisibleViewIndexMap().size(); i++) {
                    // Pages with no visible fraction do not affect the blend.
                    if ((float) getVisibleViewIndexMap().valueAt(i) <= 0)
                        continue;
                    int translationY = subControllers.get(getVisibleViewIndexMap().keyAt(i)).getScrollRange();
                    // A negative scroll range pushes both the tab strip and the search bar down by
                    // that amount and ends the blending at once.
                    if (translationY < 0) {
                        setTabTranslation(-translationY);
                        searchBar.setTranslationY(-translationY);
                        return;
                    }
                    setTabTranslation(0);
                    if (translationY > searchBar.getHeight())
                        translationY = searchBar.getHeight();
                    // With a 50px bar and two half-visible pages whose ranges are 20 and 60, the
                    // sum is 20*0.5 + 50*0.5 = 35, so the bar moves up 35px.
                    scrollY += (int) (translationY * (float) (getVisibleViewIndexMap().valueAt(i)));
                }
                searchBar.setTranslationY(-scrollY);
            }

            @Override
            protected void onSearchRequested() {
                // Starts a search labelled with the current tab's title, passing empty strings for
                // the other two arguments.
                FeatureHost.from(getContext()).queryFeature(SearchBarFeature.class).search("", getCurrentController().getTitle(), "");

            }
        };

        pager.setOnCurrentPageChangedListener(new PagerView.OnPageChangedListener() {
            @Override
            public void onPageChanged(int previousPageIndex, int currentPageIndex) {
                // A negative page index changes no activation state.
                if (currentPageIndex < 0) {
                    return;
                }
                for (int i = 0; i < subControllers.size(); i++) {
                    BasePage subController = subControllers.get(i);
                    if (i == currentPageIndex) {
                        activate(subController);
                    } else if (subController.isActive()) {
                        deactivate(subController);
                    }
                }
                // Resolves to the outer PagedTabController.onPageSelected, which redraws the
                // status view and updates the search hint.
                onPageSelected(currentPageIndex);
            }
        });
        setContentView(pager);
    }

    protected void onPageSelected(int index) {
        getStatusView().invalidate();
        updateSearchHint();
    }

    public void scrollToPage(int index, Runnable runnable, boolean b) {
        pager.scrollToPage(index, runnable, b);
    }

    public void selectPage(int index, boolean animate) {
        pager.selectPage(index, animate);
    }

    public void slideViewY(final View view, final int from, final int to) {
        // Does nothing when there is no distance to cover or when the view already has an
        // animation attached.
        if (from == to || view.getAnimation() != null) {
            return;
        }
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Interpolates linearly from the start value to the end value over 100ms,
                // redrawing the tab strip on every frame.
                view.setTranslationY(from + (int) ((to - from) * interpolatedTime));
                getTabView().invalidate();
            }
        };
        animation.setDuration(100);
        view.startAnimation(animation);
    }

    public void setTabs(List<Integer> tabs) {
        pager.setTabs(tabs);
        selectPage(-2, true);
    }

    public void scrollToController(WebTabController controller, Runnable runnable, boolean b) {
        int index = subControllers.indexOf(controller);
        // A controller that is not one of the tabs is ignored.
        if (index == -1) {
            return;
        }
        pager.scrollToPage(index, runnable, b);
    }

    public void addTab(WebTabController tabController, String title) {
        subControllers.add(tabController);
        // The controller is registered as a framework sub-page only once, even if it is added to
        // the pager again.
        if (!getSubControllers().contains(tabController)) {
            addSubController(tabController);
        }
        pager.addTab(title, tabController.getContentView());
    }

    protected boolean isPagingEnabled() {
        return true;
    }

    public void clearTabs() {
        subControllers.clear();
        pager.clearTabs();
    }

    public void setDotTabIndex(int index) {
        pager.setDotTabIndex(index);
    }

    public void setDotTabs(List<Integer> tabs) {
        pager.setDotTabs(tabs);
        selectPage(-2, true);
    }

    public void refreshSubControllers() {
        for (WebTabController subController : subControllers) {
            subController.refresh();
        }
    }

    public void setTabTranslation(int translation) {
        // Translation is written only when it changes, but the tab view is redrawn on every call.
        if (getTabTranslation() != translation) {
            getTabView().setTranslationY(translation);
        }
        getTabView().invalidate();
    }

    public void updateSearchHint() {
        int resId = R.string.store__shared__book_search;
        WebTabController controller = getCurrentController();
        // Tabs of the two PaymentTab classes get the fiction search hint; any other tab gets the
        // book search hint.
        if (controller instanceof PaymentTabFirst || controller instanceof PaymentTabSecond) {
            resId = R.string.store__shared__fiction_search;
        }
        String shortHint = (controller != null ? controller.getTitle() : "");
        // Falls back to the default label when there is no current tab or its title is empty.
        if (TextUtils.isEmpty(shortHint)) {
            shortHint = getString(R.string.store__shared__default_search);
        }
        String hint = getResources().getString(resId);
        // The hint resource is a format string that takes the short label as its argument.
        pager.setSearchHint(String.format(hint, shortHint));
    }

    public void scheduleSearchHintUpdate() {
        scrollToPage(-2, new Runnable() {
            @Override
            public void run() {
                pager.refresh();
            }
        }, false);
    }

    public WebTabController getCurrentController() {
        int index = pager.getCurrentPageIndex();
        // A negative pager index is treated as the first tab; with no tabs at all the method
        // returns null.
        if (index < 0)
            index = 0;
        if (subControllers.size() == 0) {
            return null;
        }
        return subControllers.get(index);
    }


    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            // On activation it asks the SurfingGuideHost, if one is registered, to enter its sync
            // state.
            SurfingGuideHost guideHost = getContext().queryFeature(SurfingGuideHost.class);
            if (guideHost != null) {
                guideHost.setSyncState(true, Strings.decode(""));
            }
        }
        // The search hint is refreshed on both activation and deactivation.
        updateSearchHint();
        scheduleSearchHintUpdate();
    }

    @Override
    protected void onActivityConfigurationChanged(Configuration conf) {
        super.onActivityConfigurationChanged(conf);
        // Forwards configuration changes so the pager can re-lay out its tabs.
        pager.onConfigurationChanged();
    }
}
