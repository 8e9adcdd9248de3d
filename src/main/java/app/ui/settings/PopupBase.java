package app.ui.settings;

import framework.page.PageHost;

/**
 * Base for popups that always pass true as the second constructor argument of its base (the PopupPage: this package's BasePage): back takes it away.
 */
public abstract class PopupBase extends BasePage {
    public PopupBase(PageHost host) {
        super(host, true);
    }
}
