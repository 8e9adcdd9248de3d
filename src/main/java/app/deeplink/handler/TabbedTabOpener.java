/*
 * Opens either a two-tab container or a single home page for a deep link, depending on whether the
 * AccountKind account is logged in. Both branches push their result through pushPage2.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.store.search.WebPage;
import app.reader.ui.widget.TabController;
import app.store.payment.PageLauncher;
import app.login.core.AccountManager;
import app.login.core.AccountKind;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import app.reader.res.AppResources;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class TabbedTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public TabbedTabOpener(PageNavigator owner)
  {
    this.owner = owner;
  }

  @Override
  public String getPath()
  {
    return Strings.decode("");
  }

  @Override
  public void handle(FeatureHost host, Uri uri,
                     boolean animated, Runnable continuation)
  {
    // When logged in, a TabController holds the home and recommend pages; otherwise only the home
    // page from PageLauncher is pushed, without tabs.
    if (AccountManager.getInstance().getAccount(AccountKind.class).isLoggedIn())
    {
      TabController page = new TabController((PageHost) host);

      // Both factory results are cast to WebPage, so a factory that returns any other page type
      // throws ClassCastException here.
      WebPage pageA = (WebPage) PageLauncher.createHomePage((PageHost) host);
      WebPage pageB =
          (WebPage) PageLauncher.createRecommendPage((PageHost) host);

      // Titles are turned off only in the tabbed case; the lone home page in the else branch keeps
      // its default.
      pageA.setHasTitle(false);
      pageB.setHasTitle(false);

      // Tabs are added in order: favourite first, then recommend.
      page.addTab(pageA, host.getString(AppResources.StringRes.general__shared__favourite));
      page.addTab(pageB, host.getString(AppResources.StringRes.general__shared__recommend));

      owner.pushPage2(page, animated, continuation);
    }
    else
    {
      owner.pushPage2(PageLauncher.createHomePage((PageHost) host),
          animated, continuation);
    }
  }
}
