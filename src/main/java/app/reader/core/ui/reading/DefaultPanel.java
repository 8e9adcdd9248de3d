/*
 * Shows the current page number and the page count of the reader looked up from the host when the
 * panel is built.
 */
package app.reader.core.ui.reading;

import android.widget.TextView;

import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;

/** The comics menu's first panel: the page shown among the book's pages. */
class DefaultPanel extends BasePage {
    private final PdfPageView reader;

    DefaultPanel(PageHost host) {
        super(host);
        reader = host.queryFeature(PdfPageView.class);
        setContentView(AppResources.LayoutIds.reading__comic_default_panel);
    }

    /**
     * The label is rewritten on every activation, not just the first, so it follows pages turned
     * while the panel was inactive.
     */
    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        ((TextView) findViewById(AppResources.IdRes.reading__comic_default_panel__page)).setText(
                getString(AppResources.StringRes.reading__gift_panel__page, reader.getPageNumber(), reader.getPageCount()));
    }
}
