/*
 * Opens a NotificationsPage built from the account manager's info and pushes it onto the
 * navigator.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import com.app.core.ui.pages.NotificationsPage;
import app.login.core.AccountManager;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.FeatureHost;

public class ThumbnailTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public ThumbnailTabOpener(PageNavigator owner)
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
    // Unlike the sibling handlers, host is passed as a FeatureHost with no PageHost cast, and
    // getInfo is read again on each call.
    NotificationsPage page =
        new NotificationsPage(host, AccountManager.getInstance().getInfo());

    owner.pushPage2(page, animated, continuation);
  }
}
