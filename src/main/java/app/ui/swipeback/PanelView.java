package app.ui.swipeback;

import framework.page.BasePage;
import framework.page.PageHost;

/**
 * A panel of the reader (the reading menu's, the font list): a page whose content view its
 * subclass sets, shown inside the page that holds it.
 */
public class PanelView extends BasePage {
    public PanelView(PageHost host) {
        super(host);
    }
}
