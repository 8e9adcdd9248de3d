/*
 * Opens a ReadingNotesView or a web page for a deep link, chosen by the current account's login
 * state, and pushes the result with pushPage2.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.store.search.WebPage;
import app.ui.settings.ReadingNotesView;
import app.login.core.AccountManager;
import app.api.book.AppConfig;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class WebOrContentTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public WebOrContentTabOpener(PageNavigator owner)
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
    BasePage page;
    // Only a non-null account that is not logged in gets ReadingNotesView; both a null account and
    // a logged-in one get the web page.
    if ((AccountManager.getInstance().getCurrentAccount() != null) &&
        !AccountManager.getInstance().getCurrentAccount().isLoggedIn())
    {
      page = new ReadingNotesView((PageHost) host);
    }
    else
    {
      WebPage webPage = new WebPage((PageHost) host);
      // The URL is read from AppConfig at handling time, so the page loads whatever content URL is
      // configured at that moment.
      webPage.loadUrl(AppConfig.getInstance().getContentUrl());

      page = webPage;
    }

    owner.pushPage2(page, animated, continuation);
  }
}
