package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import com.app.core.ui.pages.BaseController;
import app.ui.settings.PurchasedController;
import app.ui.settings.SurfingController;
import app.login.core.AccountManager;
import app.login.core.AccountKind;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.framework.page.FeatureHost;

public class ConditionalTabOpener implements TabOpener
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
    BaseController page;
    if ((AccountManager.getInstance().getCurrentAccount() != null) &&
        !AccountManager.getInstance().getCurrentAccount().isLoggedIn())
    {
      page = new SurfingController(host);
    }
    else
    {
      page = new PurchasedController(host);
    }

    owner.openPageIfLoggedIn(AccountKind.class, page, animated, continuation);
  }
}
