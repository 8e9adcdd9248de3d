/*
 * Hosts two sub-pages, purchased and cloud, as tabs in a TabHostView whose content counts as ready
 * only when both report ready. A tab change deactivates the page behind the previous tab and
 * activates the newly shown one. On the first activation the session's pending flag is cleared,
 * the first tab is selected and the purchased page is activated.
 */
package app.ui.settings;

import android.view.LayoutInflater;
import android.view.View;

import framework.page.BasePage;
import framework.page.PageHost;
import app.login.core.AppHolder;
import app.reader.ui.widget.TabHostView;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

public class SurfingController extends app.ui.settings.BasePage {

    private final TabHostView tabView;

    /**
     * Initialized after the super constructor returns, so getContext() is available here; it is
     * registered as a sub-controller before the cloud page.
     */
    private final PurchasedController purchasedController = new PurchasedController(getContext());

    private final CloudController cloudController;

    public SurfingController(PageHost host) {
        super(host, true);

        addSubController(purchasedController);

        cloudController = new CloudController(getContext());
        addSubController(cloudController);

        tabView = new TabHostView(getContext()) {
            @Override
            protected boolean isContentReady() {
                return purchasedController.isReady() && cloudController.isReady();
            }
        };

        tabView.addTab(getString(StringRes.surfing__shared__purchased), purchasedController.getContentView());
        tabView.addTab(getString(StringRes.surfing__shared__cloud), cloudController.getContentView());

        // With attachToRoot set to true, inflate returns the root, so the click listener is set on
        // the whole left layout; a tap asks the host to detach this page.
        LayoutInflater.from(getContext()).inflate(LayoutIds.surfing__surfing_base_view__back, tabView.getLeftLayout(), true).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach();
            }
        });

        tabView.setOnCurrentPageChangedListener(new TabHostView.OnCurrentPageChangedListener() {
            @Override
            public void onCurrentPageChanged(int oldPosition, int oldSubPosition) {
                // The first argument is used as the previous tab index and the second as the newly
                // shown one; the switch is skipped when either is negative.
                if (oldPosition >= 0 && oldSubPosition >= 0) {
                    BasePage oldPage = getPageController(oldPosition);
                    BasePage currentPage = getPageController(oldSubPosition);

                    deactivate(oldPage);
                    activate(currentPage);
                }
            }
        });
        setContentView(tabView);
    }

    /**
     * Maps tab index 0 to purchased and 1 to cloud, the order in which the tabs were added. Any
     * other index trips the assertion when assertions are enabled and otherwise yields the
     * purchased page.
     */
    private BasePage getPageController(int pageIndex) {
        switch (pageIndex) {
            case 0:
                return purchasedController;
            case 1:
                return cloudController;
            default:
                assert false;
                return purchasedController;
        }
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);

        // Runs only on the first activation; later activations leave the tab selection and
        // sub-page states as they are.
        if (first) {
            AppHolder.Session.get().setPending(false);

            tabView.selectTab(0);

            activate(purchasedController);
        }
    }
}
