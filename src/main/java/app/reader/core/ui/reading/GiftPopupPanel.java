/*
 * Hosts a GiftPanel as the content of a PageLoader panel, passing the host and views to the
 * superclass and exposing the gift panel's top, middle and bottom views. The view getters read the
 * field set in createContent, so they assume it has already run.
 */
package app.reader.core.ui.reading;

import android.view.View;

import app.ui.swipeback.PanelView;
import framework.page.PageHost;

class GiftPopupPanel extends PageLoader {

    private GiftPanel giftPanel;

    public GiftPopupPanel(PageHost pageHost, PdfPageView setting, PageViewport base) {
        super(pageHost, setting, base);
    }

    @Override
    protected PanelView createContent() {
        giftPanel = new GiftPanel(getContext());
        return giftPanel;
    }

    @Override
    protected View topView() {
        return giftPanel.getTopView();
    }

    @Override
    protected View middleView() {
        return giftPanel.getMiddleView();
    }

    @Override
    protected View bottomView() {
        return giftPanel.getBottomView();
    }
}
