package app.deeplink.handler;

import android.net.Uri;

import com.app.core.text.Strings;
import app.store.payment.PageLauncher;
import app.deeplink.PageNavigator;
import com.app.core.ui.navigation.deeplink.TabOpener;
import com.app.framework.page.BasePage;
import com.app.framework.page.FeatureHost;

public class ContextTabOpener implements TabOpener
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
    BasePage page = PageLauncher.createRankPage(host);

    owner.pushPage2(page, animated, continuation);
  }
}
