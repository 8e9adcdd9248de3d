/*
 * Opens a BookshelfStyleView for a deep link, pushing it onto the navigator with no account check.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.ui.settings.BookshelfStyleView;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class ReaderTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public ReaderTabOpener(PageNavigator owner)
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
    // A new view is built on every call, so each handled link pushes its own instance.
    BookshelfStyleView page = new BookshelfStyleView((PageHost) host);

    owner.pushPage2(page, animated, continuation);
  }
}
