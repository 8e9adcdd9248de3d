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
        // Called from the constructor before the subclass's fields are set, so the override must
        // return a constant.
        if (getLayoutResource() != 0) {
            setContentView(getLayoutResource());
        }
    }

    /** The panel's layout, set as it is made; 0 where the subclass sets its view itself. */
    protected int getLayoutResource() {
        return 0;
    }

    /** Reads the panel's content again. */
    public void reload() {
        // Overridden by subclasses that show changing content. The base does nothing.
        refreshViews();
    }

    /** Shows the panel's content as it is now. */
    protected void refreshViews() {
    }
}
