package app.reader.core.ui.reading;

import android.view.View;

import app.reader.common.host.PageHost;
import app.reader.core.menu.ui.ReadingMenuView;

public class PageContainerView extends PageLoader {

    private PdfReadingMenuBottomView contentView;

    public PageContainerView(PageHost pageHost, PdfPageView generalPageView, PageViewport pageViewport) {
        super(pageHost, generalPageView, pageViewport);
    }

    @Override
    protected ReadingMenuView createPageView() {
        return contentView = new PdfReadingMenuBottomView(getContext());
    }

    @Override
    protected View createHeaderView() {
        return contentView.getHeaderView();
    }

    @Override
    protected View createFooterView() {
        return contentView.getFooterView();
    }

    @Override
    protected View createToolbarView() {
        return contentView.getToolbarView();
    }
}
