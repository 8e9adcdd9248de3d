package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import com.app.core.ui.pages.NotificationsPage;
import app.login.core.AccountManager;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.framework.page.FeatureHost;

public class ThumbnailTabOpener implements TabOpener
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
    NotificationsPage page =
        new NotificationsPage(host, AccountManager.getInstance().getInfo());

    owner.pushPage2(page, animated, continuation);
  }
}
