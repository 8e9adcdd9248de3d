package app.reader.core.menu.ui;

import app.ui.swipeback.PanelView;
import framework.page.PageHost;

/**
 * The panel of a reading menu: the bars that a format's menu shows over the pages.
 */
public abstract class ReadingMenuView extends PanelView {
    protected ReadingMenuView(PageHost host) {
        // Passes on the page host that the panel lives in.
        super(host);
    }
}
