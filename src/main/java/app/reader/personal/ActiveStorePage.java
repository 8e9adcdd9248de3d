/*
 * A web page that configures the owning PersonalPage's storePage and loads the store URL from
 * AppConfig, but only on its first activation.
 */
package app.reader.personal;

import app.api.book.AppConfig;
import app.store.search.WebPage;
import app.core.ui.scroll.RefreshStyle;
import framework.page.PageHost;

class ActiveStorePage extends WebPage {
    final PersonalPage page;

    ActiveStorePage(PersonalPage page, PageHost pageHost) {
        super(pageHost);
        this.page = page;
    }

    @Override
    protected void onActive(boolean firstTime) {
        // The superclass handler runs before the setup. Later activations skip the setup, so the
        // loaded content is not reloaded.
        super.onActive(firstTime);
        if (firstTime) {
            this.page.storePage.setHasTitle(false);
            this.page.storePage.setRefreshStyle(RefreshStyle.RefreshMode.STORE);
            this.page.storePage.loadUrl(AppConfig.getInstance().getStoreUrl());
        }
    }
}
