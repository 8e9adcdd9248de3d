package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import app.ui.settings.ReaderPage;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.framework.page.FeatureHost;

public class ReaderTabOpener implements TabOpener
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
    ReaderPage page = new ReaderPage(host);

    owner.pushPage2(page, animated, continuation);
  }
}
