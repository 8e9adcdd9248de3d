package app.reader.core.shared.ui;

import framework.page.BasePage;
import framework.page.PageHost;

/**
 * A page that the user may take away by swiping it to the right, when it stands over another page
 * of a stack (app.ui.swipeback.SlideController).
 */
public class SwipeBackPage extends BasePage {
    public SwipeBackPage(PageHost host) {
        // Passes on the host that the page lives in.
        super(host);
    }
}
