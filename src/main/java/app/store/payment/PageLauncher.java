package app.store.payment;

import android.text.TextUtils;

import app.book.model.BookItem;
import com.zalratec.app.domain.cloud.CloudShelf;
import com.zalratec.app.domain.store.AppConfig;
import com.zalratec.app.ui.PageNavigator;
import app.audio.menu.AudioPlayerPage;
import app.store.search.WebPage;
import com.zalratec.framework.page.FeatureHost;
import com.zalratec.framework.page.PageController;
import com.zalratec.framework.page.PageHost;
import com.zalratec.res.R;

public abstract class PageLauncher {

    // Picks the page type for a URL when the caller passes none.
    private static int pageTypeFromUrl(String url) {
        if (BookItem.isBookUrl(url)) {
            return 1;
        }
        if (BookItem.isAudioUrl(url)) {
            return 9;
        }
        if (BookItem.isSeriesUrl(url)) {
            return 6;
        }
        return 2;
    }

    public static PageController createPage(PageHost host, String pageKey, int pageType, String pageUrl, String pageTitle) {
        PageController page;
        // Type 9 opens the audio page instead of a web page.
        if (pageType == 9) {
            page = AudioPlayerPage.create(host, pageUrl, null);
        } else {
            page = new WebPage(host);
            ((WebPage) page).loadUrl(AppConfig.instance().pageUrl(pageKey, pageType, pageUrl, pageTitle));
        }
        return page;
    }

    public static void openPage(PageHost host, int pageType, String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        PageController page = createPage(host, String.valueOf(0), pageType == 0 ? pageTypeFromUrl(url) : pageType, url, title);
        if (page instanceof AudioPlayerPage) {
            host.queryFeature(PageNavigator.class).pushPopupPageSmoothly(page, null);
        } else {
            host.queryFeature(PageNavigator.class).pushPageSmoothly(page, null);
        }
    }

    public static PageController createHomePage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().homeUrl());
        return page;
    }

    public static PageController createLinkPage(FeatureHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().linkUrl());
        return page;
    }

    public static PageController createHelpPage(FeatureHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().helpUrl());
        return page;
    }

    public static PageController createSubscribePage(FeatureHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().subscribeUrl());
        page.setPageTitle(host.getString(R.string.personal__purchased_book_group_title_view__subscribe));
        return page;
    }

    public static PageController createShelfPage(FeatureHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().shelfUrl(null));
        CloudShelf.instance().sync();
        return page;
    }

    public static PageController createRankPage(FeatureHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().rankUrl());
        return page;
    }

    public static PageController createSearchPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().searchUrl());
        return page;
    }

    public static PageController createRecommendPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().recommendUrl());
        return page;
    }

    public static PageController createPageForUrl(PageHost host, String url) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.instance().storeUrl(url));
        return page;
    }

}
