/*
 * Opens an ErrorPage or a web page for a deep link, depending on whether the AccountKind account
 * is logged in.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.store.search.WebPage;
import app.ui.settings.ErrorPage;
import app.login.core.AccountManager;
import app.login.core.AccountKind;
import app.api.book.AppConfig;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class WebOrErrorTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public WebOrErrorTabOpener(PageNavigator owner)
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
    if (AccountManager.getInstance().getAccount(AccountKind.class).isLoggedIn())
    {
      ErrorPage page = new ErrorPage((PageHost) host);
      // The logged-in branch goes through openPageAfterAccountCheck instead of pushPage2, so that
      // navigator method decides how the page is shown.
      owner.openPageAfterAccountCheck(page, animated, continuation);
    }
    else
    {
      WebPage page = new WebPage((PageHost) host);
      // The not-logged-in branch loads AppConfig's web URL into a new WebPage and pushes it
      // directly.
      page.loadUrl(AppConfig.getInstance().getWebUrl());
      owner.pushPage2(page, animated, continuation);
    }
  }
}
