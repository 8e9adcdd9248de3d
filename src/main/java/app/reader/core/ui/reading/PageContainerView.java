/*
 * Supplies PageLoader with a PDF reading menu: createContent builds and keeps a
 * PdfReadingMenuBottomView, and the top, bottom and middle views are that menu's header, footer
 * and toolbar.
 */
package app.reader.core.ui.reading;

import android.view.View;

import framework.page.PageHost;
import app.reader.core.menu.ui.ReadingMenuView;

public class PageContainerView extends PageLoader {

    private PdfReadingMenuBottomView contentView;

    public PageContainerView(PageHost pageHost, PdfPageView generalPageView, PageViewport pageViewport) {
        super(pageHost, generalPageView, pageViewport);
    }

    @Override
    protected ReadingMenuView createContent() {
        // This must run before topView, bottomView or middleView, because they read this field and
        // would find it null.
        return contentView = new PdfReadingMenuBottomView(getContext());
    }

    @Override
    protected View topView() {
        return contentView.getHeaderView();
    }

    @Override
    protected View bottomView() {
        return contentView.getFooterView();
    }

    @Override
    protected View middleView() {
        return contentView.getToolbarView();
    }
}
