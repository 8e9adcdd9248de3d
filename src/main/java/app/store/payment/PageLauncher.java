/*
 * Builds pages for store URLs and opens them through the host's reader feature. openPage turns a
 * type of 0 into a type guessed from the URL and passes it to createPage, which builds an audio
 * page for type 9 and a web page for any other type. The create methods each wrap a WebPage around
 * one URL from the app config, and a few of them also set a title or start a sync.
 */
package app.store.payment;

import android.text.TextUtils;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.api.book.AppConfig;
import app.reader.core.ui.ReaderFeature;
import app.audio.menu.AudioPlayerPage;
import app.store.search.WebPage;
import framework.page.BasePage;
import framework.page.PageHost;
import com.zalratec.res.R;

public abstract class PageLauncher {

    // Picks the page type for a URL when the caller passes none.
    private static int pageTypeFromUrl(String url) {
        // The checks run in order, so a URL that matches more than one test takes the first type:
        // book 1, then audio 9, then series 6, and 2 for anything else.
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

    public static BasePage createPage(PageHost host, String pageKey, int pageType, String pageUrl, String pageTitle) {
        BasePage page;
        // Type 9 opens the audio page instead of a web page.
        if (pageType == 9) {
            page = AudioPlayerPage.open(host, pageUrl, null);
        } else {
            // The web page does not load the raw URL; the config builds the final URL from the
            // key, type, URL and title.
            page = new WebPage(host);
            ((WebPage) page).loadUrl(AppConfig.getInstance().getPageUrl(pageKey, pageType, pageUrl, pageTitle));
        }
        return page;
    }

    public static void openPage(PageHost host, int pageType, String url, String title) {
        // An empty or null URL opens nothing and builds no page.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The page key is always "0". With a type of 0 and an audio URL, pageTypeFromUrl returns
        // 9, so createPage builds an AudioPlayerPage.
        BasePage page = createPage(host, String.valueOf(0), pageType == 0 ? pageTypeFromUrl(url) : pageType, url, title);
        // Audio pages open as a popup, while every other page is pushed onto the page stack.
        if (page instanceof AudioPlayerPage) {
            host.queryFeature(ReaderFeature.class).showPopupSmoothly(page, null);
        } else {
            host.queryFeature(ReaderFeature.class).pushPageSmoothly(page, null);
        }
    }

    /** The same from a page's feature host: its {@link PageHost}. */
    public static void openPage(framework.page.FeatureHost host, int pageType, String url, String title) {
        // The cast requires the feature host to also be a PageHost, or it throws
        // ClassCastException.
        openPage((PageHost) host, pageType, url, title);
    }

    public static BasePage createHomePage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getStoreUrl());
        return page;
    }

    public static BasePage createLinkPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getWebUrl());
        return page;
    }

    public static BasePage createHelpPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getHelpUrl());
        return page;
    }

    public static BasePage createSubscribePage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getSubscribeUrl());
        page.setPageTitle(host.getString(R.string.personal__purchased_book_group_title_view__subscribe));
        return page;
    }

    public static BasePage createShelfPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getShelfUrl());
        // Opening the shelf also starts a cloud sync with both flags false and 0.
        PageRange.getInstance().syncWithCloud(false, false, 0);
        return page;
    }

    public static BasePage createRankPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getRankUrl());
        return page;
    }

    public static BasePage createSearchPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getSearchUrl(""));
        return page;
    }

    public static BasePage createRecommendPage(PageHost host) {
        WebPage page = WebPage.create(host);
        page.loadUrl(AppConfig.getInstance().getRecommendUrl());
        return page;
    }

    public static BasePage createPageForUrl(PageHost host, String url) {
        WebPage page = WebPage.create(host);
        // Unlike createHomePage, the store URL here is built from the caller's URL.
        page.loadUrl(AppConfig.getInstance().getStoreUrl(url));
        return page;
    }

}
