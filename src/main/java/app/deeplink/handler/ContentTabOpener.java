/*
 * Opens a ReadHistoryView for a deep link by pushing it onto the navigator.
 */
package app.deeplink.handler;

import android.net.Uri;

import app.reader.core.util.Strings;
import app.bookshelf.explorer.ReadHistoryView;
import app.deeplink.PageNavigator;
import app.deeplink.DeepLinkHandler;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class ContentTabOpener implements DeepLinkHandler
{
  private final PageNavigator owner;

  public ContentTabOpener(PageNavigator owner)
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
    // The cast requires host to be a PageHost; any other FeatureHost throws ClassCastException
    // here, before anything is pushed.
    ReadHistoryView page =
        new ReadHistoryView((PageHost) host, true, Strings.decode(""));

    // The animation flag and continuation go to pushPage2 unchanged.
    owner.pushPage2(page, animated, continuation);
  }
}
