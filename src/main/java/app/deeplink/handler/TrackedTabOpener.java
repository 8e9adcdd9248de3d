/*
 * Opens a SignInStatusController for a deep link, pushing it onto the navigator with the caller's
 * animation flag and continuation, and then logs an analytics event.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.client.reader.stats.Analytics;
import app.bookshelf.explorer.SignInStatusController;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class TrackedTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public TrackedTabOpener(PageNavigator owner)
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
    SignInStatusController page = new SignInStatusController((PageHost) host);

    // The event is logged only after pushPage2 returns, so if the push throws, no event is
    // recorded.
    owner.pushPage2(page, animated, continuation);

    // Record the opening of this page
    Analytics.getInstance().logEvent(Strings.decode(""),
        Strings.decodeSecond(""));
  }
}
