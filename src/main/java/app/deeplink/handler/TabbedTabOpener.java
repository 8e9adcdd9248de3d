package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import app.store.search.WebPage;
import com.app.core.ui.widget.TabbedPage;
import app.store.payment.PageLauncher;
import app.login.core.AccountManager;
import app.login.core.AccountKind;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.resources.AppResources;
import com.app.framework.page.FeatureHost;
import com.app.framework.page.PageHost;

public class TabbedTabOpener implements TabOpener
{
  private final PageNavigator owner;

  public TabbedTabOpener(PageNavigator owner)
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
    if (AccountManager.getInstance().get(AccountKind.class).isPremium())
    {
      TabbedPage page = new TabbedPage(host);

      WebPage pageA = (WebPage) PageLauncher.createHomePage((PageHost) host);
      WebPage pageB =
          (WebPage) PageLauncher.createRecommendPage((PageHost) host);

      pageA.setHasTitle(false);
      pageB.setHasTitle(false);

      page.addTab(pageA, host.getString(AppResources.StringRes.general__shared__favourite));
      page.addTab(pageB, host.getString(AppResources.StringRes.general__shared__recommend));

      owner.pushPage2(page, animated, continuation);
    }
    else
    {
      owner.pushPage2(PageLauncher.createHomePage((PageHost) host),
          animated, continuation);
    }
  }
}
