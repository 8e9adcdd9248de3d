/*
 * Redeem page: builds its own TitleBar with a back button and the redeem title and installs it
 * through TitledPage.setTitleView. The boolean constructor argument is not read.
 */
package app.ui.settings;

import framework.page.PageHost;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TitleBar;
import app.reader.res.AppResources.StringRes;

public class RedeemPage extends TitledPage {
    private final TitleBar headerView;

    public RedeemPage(PageHost featureHost, boolean flag) {
        super(featureHost);
        this.headerView = new TitleBar(getContext());
        this.headerView.setLeftTitle(StringRes.personal__personal_redeems_view__title);
        this.headerView.setHasBackButton(true);
        setTitleView(this.headerView);
    }

    public TitleBar getHeaderView() {
        return this.headerView;
    }

    /**
     * Returns the page itself as a LoadState, so callers that need load-state handling use this
     * page object.
     */
    public LoadState getRedeemView() {
        return this;
    }
}
