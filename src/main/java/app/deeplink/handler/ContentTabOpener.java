package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import app.bookshelf.explorer.ReadHistoryView;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.framework.page.FeatureHost;

public class ContentTabOpener implements TabOpener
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
    ReadHistoryView page =
        new ReadHistoryView(host, true, Strings.decode(""));

    owner.pushPage2(page, animated, continuation);
  }
}
