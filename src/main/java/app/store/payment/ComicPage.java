package app.store.payment;

import com.zalratec.app.domain.stats.Stats;
import com.zalratec.app.domain.store.AppConfig;
import app.reader.ui.widget.LoadingView;
import com.zalratec.app.util.Strings;
import com.zalratec.framework.page.PageHost;
import app.core.ui.scroll.RefreshStyle;

public class ComicPage extends BasePage {

    public ComicPage(PageHost host, PageCallback callback) {
        super(host, callback);
    }

    @Override
    protected void onLoad() {
        showLoading(LoadingView.Kind.COMIC);
        webPage.loadUrl(AppConfig.instance().comicUrl());
        Stats.instance().log(Strings.text(""), 3);
    }

    @Override
    protected int getPageType() {
        return 5;
    }

    @Override
    protected void applyRefreshStyle() {
        if (webPage != null) {
            webPage.setRefreshStyle(RefreshStyle.RefreshMode.COMIC);
        }
    }

}
