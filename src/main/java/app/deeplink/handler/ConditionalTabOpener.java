/*
 * Picks a settings page for a deep link from the current account's state and passes it to the
 * navigator's login-gated open call.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import framework.page.BasePage;
import app.ui.settings.PurchasedController;
import app.ui.settings.SurfingController;
import app.login.core.AccountManager;
import app.login.core.AccountKind;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class ConditionalTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public ConditionalTabOpener(PageNavigator owner)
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
    // Only an existing account that is not logged in gets SurfingController; a null current
    // account falls to the else branch, so having no account yields PurchasedController.
    if ((AccountManager.getInstance().getCurrentAccount() != null) &&
        !AccountManager.getInstance().getCurrentAccount().isLoggedIn())
    {
      page = new SurfingController((PageHost) host);
    }
    else
    {
      page = new PurchasedController((PageHost) host);
    }

    // Unlike the pushPage2 calls in the sibling handlers, this call also receives
    // AccountKind.class along with the page.
    owner.openPageIfLoggedIn(AccountKind.class, page, animated, continuation);
  }
}
