/*
 * Opens the page produced by PageLauncher.createRankPage for a deep link and pushes it through the
 * navigator with the caller's animation flag and continuation.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.store.payment.PageLauncher;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class ContextTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public ContextTabOpener(PageNavigator owner)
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
    // PageLauncher builds the page, so this handler only needs host to be a PageHost; otherwise
    // the cast throws ClassCastException.
    BasePage page = PageLauncher.createRankPage((PageHost) host);

    owner.pushPage2(page, animated, continuation);
  }
}
