package app.ui.settings;

import app.ui.page.PageHost;

/**
 * Base for popups that always pass true as the second PopupPage constructor argument.
 */
public abstract class PopupBase extends PopupPage {
    public PopupBase(PageHost host) {
        super(host, true);
    }
}
