package app.reader.core.ui.reading;

import android.view.View;
import android.widget.TextView;

import app.reader.res.AppResources;
import app.ui.swipeback.PanelView;
import framework.page.PageHost;

/**
 * The reading menu's panel of a text book: the book's title at the top, the page it is at in the
 * middle, the progress at the bottom.
 */
public class GiftPanel extends PanelView {
    private final PdfPageView reader;

    public GiftPanel(PageHost host) {
        super(host);
        setContentView(AppResources.LayoutIds.reading__gift_panel);
        reader = host.queryFeature(PdfPageView.class);
        findViewById(AppResources.IdRes.reading__gift_panel__back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.hideMenu();
            }
        });
        ((TextView) findViewById(AppResources.IdRes.reading__gift_panel__title)).setText(reader.getTitle());
        ReaderPanelButtons.bind(this, reader);
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        ((TextView) findViewById(AppResources.IdRes.reading__gift_panel__page)).setText(
                getString(AppResources.StringRes.reading__gift_panel__page, reader.getPageNumber(), reader.getPageCount()));
        ((TextView) findViewById(AppResources.IdRes.reading__gift_panel__progress)).setText(
                getString(AppResources.StringRes.reading__gift_panel__progress, Math.round(reader.getProgress())));
    }

    public View getTopView() {
        return findViewById(AppResources.IdRes.reading__gift_panel__top);
    }

    public View getMiddleView() {
        return findViewById(AppResources.IdRes.reading__gift_panel__page);
    }

    public View getBottomView() {
        return findViewById(AppResources.IdRes.reading__gift_panel__bottom);
    }
}
